import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.json.simple.JSONValue;

/**
 * Stand-in for the monitoring server that calls the handlers: ApiHost Class.method [arg...] [-- Class.method [arg...]]...
 * calls each public static method of that name and argument count in com.me.apminsight.client.api, in one process
 * (so the calls share the cache), with each argument turned into its parameter's type (the word null is null), and
 * prints each result as JSON.
 */
public class ApiHost {

	public static void main(String[] args) throws Exception {
		for (int start = 0, end; start < args.length; start = end + 1) {
			for (end = start; end < args.length && !args[end].equals("--"); end++);
			System.out.println(call(Arrays.copyOfRange(args, start, end)));
		}
	}

	private static String call(String[] call) throws Exception {
		String[] name = call[0].split("\\.");
		for (Method method : Class.forName("com.me.apminsight.client.api." + name[0]).getMethods()) {
			if (method.getName().equals(name[1]) && method.getParameterCount() == call.length - 1 && Modifier.isStatic(method.getModifiers())) {
				Object[] values = new Object[call.length - 1];
				for (int i = 0; i < values.length; i++) {
					Class<?> type = method.getParameterTypes()[i];
					String arg = call[i + 1];
					values[i] = arg.equals("null") ? null : type == String.class ? arg : type.getMethod("valueOf", String.class).invoke(null, arg);
				}
				return JSONValue.toJSONString(method.invoke(null, values));
			}
		}
		throw new NoSuchMethodException(call[0]);
	}
}
