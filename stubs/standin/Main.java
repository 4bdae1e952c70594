/*
 * The example start of the stand-in host (not shipped with the plug-ins). Runs one operation
 * plug-in, or one validator, on bills and a store file, prints the result, each message, and the
 * bills after it, and writes the store back, so that runs can follow one another.
 *
 *   Main <plug-in or validator class> <operation key> <store.json> <bills.json> [user] [name=value...]
 *   Main <plug-in or validator class> <operation key> <store.json> <entity number> <id,id...> [user] [name=value...]
 *
 * bills.json holds {"entity": "<entity number>", "bills": [...]}, the bills as the user's form
 * holds them; the second form opens stored bills. The user defaults to 1.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class Main {
    private Main() {
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: Main <class> <key> <store.json> (<bills.json> | <entity> <id,id...>) [user] [name=value...]");
            System.exit(2);
        }
        Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Path storeFile = Paths.get(args[2]);
        Store.load(storeFile);
        String entity;
        List<DynamicObject> bills;
        int next;
        if (Files.isRegularFile(Paths.get(args[3]))) {
            JsonObject file = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8)).getAsJsonObject();
            entity = file.get("entity").getAsString();
            bills = (List<DynamicObject>) Store.fromJson(file.get("bills"));
            next = 4;
        } else {
            entity = args[3];
            List<Long> ids = Arrays.stream(args[4].split(",")).map(Long::valueOf).collect(Collectors.toList());
            bills = Arrays.asList(new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)}));
            next = 5;
        }
        long user = 1L;
        OperateOption option = new OperateOption();
        for (int i = next; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                user = Long.parseLong(args[i]);
            }
        }
        RequestContext.get().setCurrUserId(user);
        OperationRunner result = OperationRunner.run(plugin, args[1], entity, bills, option);
        System.out.println(result.state);
        result.messages.forEach(System.out::println);
        System.out.println(Store.format(bills));
        Store.save(storeFile);
    }
}
