/*
 * Builds JSON stores and bills for the batch tests and runs operations on them. The string
 * builders return JSON fragments: store joins them into one object, writes it to a temporary file
 * and hands it to Store.load, while bills turns the same kind of fragment into new DynamicObjects.
 * load, stored and inPool read back through Store.find, so a test calls store before anything
 * else. run sets the current user to USER and passes "name=value" options; texts and rowErrors
 * read the messages it returns.
 */
package kd.tdc.talp.opplugin;

import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.OperationRunner;
import standin.Store;

/**
 * Builds stores and bills for the tests and runs operations through the stand-in host. Employees
 * 101 and 102 are in service, 103 is not; pool 201 holds 1 of 10 (reserve talent 301 of employee
 * 102), pool 202 is full (1 of 1), pool 203 is unlimited; reserve talent 302 (employee 101, pool
 * 202) is out of the pool; recommendations 5 (employee 101, pool 201, recommender 102) and 7
 * (employee 101, pool 201, no recommender) are submitted and waiting to be handled.
 */
public abstract class PoolTestSupport {
    /**
     * run makes this the current user, so tests compare submitter, auditor and terminater fields
     * with it.
     */
    protected static final long USER = 9L;
    protected static final String SINGLE = "talp_entryexitpoolbase";
    protected static final String BATCH = "talp_bentryexitpool";
    protected static final String RECOMMEND = "talp_berecommended";
    protected static final String RESERVE = "tdcs_reservetalent";
    protected static final String POOL = "tdcs_talentpool";
    /**
     * PAST is a fixed date that the tests treat as already due; FUTURE is worked out when the
     * class loads as two days (2 × 86,400,000 ms) after the current time, so rows with it are not
     * yet due.
     */
    protected static final String PAST = "2026-01-01";
    protected static final String FUTURE = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 2L * 86400000));

    /**
     * BASE stops inside the recommendation array with no closing bracket; store adds any further
     * recommendations and then the "]".
     */
    private static final String BASE = "'tdcs_employee':[{'id':101,'inservice':true},{'id':102,'inservice':true},{'id':103,'inservice':false}],"
            + "'tdcs_talentpool':[{'id':201,'inpoolnum':1,'personnumlimit':10,'islimitpersonnum':'1'},"
            + "{'id':202,'inpoolnum':1,'personnumlimit':1,'islimitpersonnum':'1'},{'id':203,'inpoolnum':0,'islimitpersonnum':'0'}],"
            + "'tdcs_reservetalent':[{'id':301,'employee':{'id':102},'talentpool':{'id':201},'inpoolstatus':'1'},"
            + "{'id':302,'employee':{'id':101},'talentpool':{'id':202},'inpoolstatus':'0'}],"
            + "'talp_berecommended':[" + recommend(5, 101, 201, 102, "B", "A") + "," + recommend(7, 101, 201, 0, "B", "A");

    /** Loads the base store, with more recommendations and the given tables. */
    protected static void store(String moreRecommendations, String tables) throws IOException {
        // Each call writes a new temporary file.
        Path file = Files.createTempFile("store", ".json");
        // For example store("", "") gives "{" + BASE + "]}", the base data alone; further
        // recommendations must start with a comma, as in "," + recommend(9, ...).
        String json = "{" + BASE + moreRecommendations + "]" + (tables.isEmpty() ? "" : "," + tables) + "}";
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        Store.load(file);
    }

    /** A store table of the given records, for store(). */
    protected static String table(String entity, String... records) {
        // With no records the table is empty, e.g. 'talp_bentryexitpool':[].
        return "'" + entity + "':[" + String.join(",", records) + "]";
    }

    protected static String recommend(long id, long emp, long pool, long recommender, String recommendStatus, String handleStatus) {
        // A recommender of 0 leaves out recommendemp, which is how recommendation 7 has none.
        return "{'id':" + id + ",'employee':" + ref(emp) + ",'recommendintopool':" + ref(pool)
                + (recommender == 0 ? "" : ",'recommendemp':" + ref(recommender))
                + ",'recommendstatus':'" + recommendStatus + "','handlestatus':'" + handleStatus + "'}";
    }

    /** An into-pool application; more is added inside the object. */
    protected static String into(long id, String billStatus, String businessStatus, long emp, long pool, String date, String more) {
        // applytype 1 marks an into-pool application; talentfile id is 400 plus the employee, e.g.
        // 501 for 101; more must begin with a comma.
        return "{'id':" + id + ",'billstatus':'" + billStatus + "','applytype':'1','businessstatus':'" + businessStatus
                + "','org':{'id':1},'employee':" + ref(emp) + ",'talentpool':" + ref(pool) + ",'talentfile':{'id':" + (400 + emp)
                + "},'intopooldate':'" + date + "'" + more + "}";
    }

    /** An exit application of reserve talent rt. */
    protected static String exit(long id, String billStatus, String businessStatus, long emp, long pool, long rt, String date, String more) {
        // applytype 2 marks an exit application; it names reserve talent rt instead of a talent
        // file.
        return "{'id':" + id + ",'billstatus':'" + billStatus + "','applytype':'2','businessstatus':'" + businessStatus
                + "','org':{'id':1},'employee':" + ref(emp) + ",'talentpool':" + ref(pool) + ",'reservetalent':{'id':" + rt
                + "},'outofpooldate':'" + date + "'" + more + "}";
    }

    protected static String batch(long id, String billStatus, String... rows) {
        // billno is PB followed by the id, so a bill built with id 0 carries PB0.
        return "{'id':" + id + ",'billno':'PB" + id + "','billstatus':'" + billStatus + "','org':{'id':1},'entryentity':["
                + String.join(",", rows) + "]}";
    }

    /** A batch row; its date is both the into-pool and the exit date. */
    protected static String row(int seq, String businessStatus, String opinion, long emp, long pool, long rt, String date) {
        // reservetalent is written even when rt is 0, and an empty opinion stands for no opinion
        // yet.
        return "{'seq':" + seq + ",'businessstatus':'" + businessStatus + "','entryexitpoolopinion':'" + opinion + "','employee':" + ref(emp)
                + ",'talentpool':" + ref(pool) + ",'talentfile':{'id':" + (400 + emp) + "},'reservetalent':{'id':" + rt
                + "},'intopooldate':'" + date + "','outofpooldate':'" + date + "'}";
    }

    private static String ref(long id) {
        // Ids 100 to 199 get the prefix E and all others P, giving names such as E101 and P201
        // that appear in the expected error texts.
        return "{'id':" + id + ",'name':'" + (id / 100 == 1 ? "E" : "P") + id + "'}";
    }

    @SuppressWarnings("unchecked")
    protected static List<DynamicObject> bills(String... json) {
        // The fragments are parsed as one JSON array, giving one bill per fragment in order.
        return (List<DynamicObject>) Store.fromJson(JsonParser.parseString("[" + String.join(",", json) + "]"));
    }

    /** Stored bills as a form opened on them holds them. */
    protected static List<DynamicObject> load(String entity, Long... ids) {
        // Each found bill is passed through Store.copy; tests read saved values afterwards with
        // stored, not from these bills.
        return Store.find(entity, new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))}).stream().map(Store::copy).collect(Collectors.toList());
    }

    protected static DynamicObject stored(String entity, long id) {
        // Takes the first match; a missing id makes get(0) throw IndexOutOfBoundsException.
        return Store.find(entity, new QFilter[]{new QFilter("id", "=", id)}).get(0);
    }

    protected static List<DynamicObject> inPool(long emp, long pool) {
        // Only reserve talents with inpoolstatus 1 count, so one that has left the pool is not
        // returned.
        return Store.find(RESERVE, new QFilter[]{new QFilter("employee", "=", emp), new QFilter("talentpool", "=", pool),
                new QFilter("inpoolstatus", "=", "1")});
    }

    protected static OperationRunner run(Object plugin, String key, String entity, List<DynamicObject> bills, String... options) {
        // Each option splits at "=", e.g. "terminationidea=stop" sets variable terminationidea to
        // stop.
        OperateOption option = new OperateOption();
        for (String nameValue : options) {
            option.setVariableValue(nameValue.split("=")[0], nameValue.split("=")[1]);
        }
        // Set before every run so user fields written by the operation equal USER.
        RequestContext.get().setCurrUserId(USER);
        return OperationRunner.run(plugin, key, entity, bills, option);
    }

    protected static List<String> texts(OperationRunner result) {
        return result.messages.stream().map(message -> message.text).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, String> rowErrors(OperationRunner result) throws Exception {
        // The first message's text is Base64 of a Java-serialized map from row seq to message;
        // later messages are not read.
        byte[] bytes = Base64.getDecoder().decode(result.messages.get(0).text);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (Map<String, String>) in.readObject();
        }
    }
}
