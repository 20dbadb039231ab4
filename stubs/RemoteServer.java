/*
 * Stand-in for the host PC's remote server, which reads the PC's hardware monitor and sets the
 * clocks, voltages and fan of its graphics cards through the control program. It commands no
 * hardware: two GPUs, their settings and five profiles live in memory, and the sensor readings are
 * worked out from the current settings. It serves /mahm, /macm, /setmacm, /reset, /applyprofile
 * and /launchafterburner on 127.0.0.1 with HTTP basic auth (any user name, the key as password).
 *
 * Start: java stubs/RemoteServer.java <port> <key> [--not-running] [--sync]
 *   --not-running  the control program is not running: every call but /launchafterburner gets 503
 *   --sync         the header's SYNC flag is on (LINK is always on)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RemoteServer {
	// the value groups of a GPU's control memory, in its order
	static final String[] TAGS = { "coreClock", "shaderClock", "memoryClock", "fanSpeed", "coreVoltage",
			"memoryVoltage", "auxVoltage", "coreVoltageBoost", "memoryVoltageBoost", "auxVoltageBoost" };
	static final String FLAGS = "CORE_CLOCK,SHADER_CLOCK,MEMORY_CLOCK,FAN_SPEED,CORE_VOLTAGE,MEMORY_VOLTAGE,"
			+ "AUX_VOLTAGE,CORE_VOLTAGE_BOOST,MEMORY_VOLTAGE_BOOST,AUX_VOLTAGE_BOOST";
	static final String[] DEVICES = { "10DE0A20-0001", "10DE0A20-0002" };
	// per GPU and group: min, max, default, in the control memory's raw units
	// (clocks in 10 kHz, fan in 0.001 %, core voltage in 10 uV, other voltages in 100 uV)
	static final int[][][] RANGES = {
		{ { 50000, 100000, 70000 }, { 100000, 200000, 140000 }, { 50000, 155600, 100000 }, { 20000, 100000, 40000 },
		  { 91200, 125100, 107500 }, { 14250, 16400, 15000 }, { 17850, 18400, 18200 },
		  { 0, 100, 50 }, { 0, 100, 50 }, { 0, 100, 50 } },
		{ { 40000, 90000, 60000 }, { 80000, 180000, 120000 }, { 40000, 120000, 90000 }, { 30000, 100000, 50000 },
		  { 91200, 125100, 105000 }, { 14250, 16400, 15000 }, { 17850, 18400, 18000 },
		  { 0, 100, 50 }, { 0, 100, 50 }, { 0, 100, 50 } } };
	static final int MIN = 0, MAX = 1, DEF = 2, PROFILES = 5;

	private final String key;
	private final boolean sync;
	private boolean running;
	private int[][] cur = new int[RANGES.length][TAGS.length];
	private final boolean[] fanAuto = new boolean[RANGES.length];
	private HttpServer server;

	public RemoteServer(String key, boolean running, boolean sync) {
		this.key = key;
		this.running = running;
		this.sync = sync;
		reset(-1);
	}

	public static void main(String[] args) throws IOException {
		List<String> options = Arrays.asList(args);
		RemoteServer server = new RemoteServer(args[1], !options.contains("--not-running"), options.contains("--sync"));
		System.out.println("Listening on 127.0.0.1:" + server.start(Integer.parseInt(args[0])));
	}

	/** Listens on 127.0.0.1 (port 0 takes a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> form = parseForm(query != null ? query : body);
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String doc;
		if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"remote server\"");
			status = 401;
			doc = error("Access denied", "The host key is missing or wrong");
		} else if (!running && !path.equals("/launchafterburner")) {
			status = 503;
			doc = error("The control program is not running", "Start it with /launchafterburner");
		} else {
			try {
				switch (path) {
				case "/mahm": doc = mahm(); break;
				case "/macm": doc = macm(); break;
				case "/setmacm": doc = message(set(form)); break;
				case "/reset": doc = message(reset(Integer.parseInt(form.getOrDefault("gpu", "")))); break;
				case "/applyprofile": doc = message(applyProfile(Integer.parseInt(form.getOrDefault("profile", "")))); break;
				case "/launchafterburner":
					running = true;
					doc = message("The control program is running");
					break;
				default:
					status = 404;
					doc = error("Not found", path);
				}
			} catch (IllegalArgumentException e) {
				status = 400;
				doc = error("Bad request", e.getMessage());
			}
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + doc).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		return credentials.substring(credentials.indexOf(':') + 1).equals(key);
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : text.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	// each field <tag><gpu>=<raw value>, or fanSpeed<gpu>=auto; nothing changes unless all are valid
	private String set(Map<String, String> form) {
		int[][] next = new int[cur.length][];
		for (int g = 0; g < cur.length; g++) {
			next[g] = cur[g].clone();
		}
		boolean[] nextAuto = fanAuto.clone();
		for (Map.Entry<String, String> field : form.entrySet()) {
			String name = field.getKey();
			int split = name.length();
			while (split > 0 && Character.isDigit(name.charAt(split - 1))) {
				split--;
			}
			int tag = Arrays.asList(TAGS).indexOf(name.substring(0, split));
			int gpu = split < name.length() ? Integer.parseInt(name.substring(split)) : -1;
			if (tag < 0 || gpu < 0 || gpu >= cur.length) {
				throw new IllegalArgumentException("Unknown field " + name);
			}
			if (TAGS[tag].equals("fanSpeed") && field.getValue().equals("auto")) {
				nextAuto[gpu] = true;
				continue;
			}
			int value = Integer.parseInt(field.getValue());
			int[] range = RANGES[gpu][tag];
			if (value < range[MIN] || value > range[MAX]) {
				throw new IllegalArgumentException(name + "=" + value + " is outside " + range[MIN] + ".." + range[MAX]);
			}
			next[gpu][tag] = value;
			if (TAGS[tag].equals("fanSpeed")) {
				nextAuto[gpu] = false;
			}
		}
		cur = next;
		System.arraycopy(nextAuto, 0, fanAuto, 0, fanAuto.length);
		return form.isEmpty() ? "Nothing to apply" : "Applied " + form.entrySet().stream().map(String::valueOf)
				.collect(Collectors.joining(", "));
	}

	private String reset(int gpu) {
		if (gpu < -1 || gpu >= cur.length) {
			throw new IllegalArgumentException("No GPU " + gpu);
		}
		for (int g = 0; g < cur.length; g++) {
			if (gpu == -1 || gpu == g) {
				for (int t = 0; t < TAGS.length; t++) {
					cur[g][t] = RANGES[g][t][DEF];
				}
				fanAuto[g] = true;
			}
		}
		return gpu == -1 ? "All GPUs are back to their defaults" : "GPU" + (gpu + 1) + " is back to its defaults";
	}

	// profile p puts every value p sixths of the way from its minimum to its maximum
	private String applyProfile(int profile) {
		if (profile < 1 || profile > PROFILES) {
			throw new IllegalArgumentException("No profile " + profile);
		}
		for (int g = 0; g < cur.length; g++) {
			for (int t = 0; t < TAGS.length; t++) {
				int[] range = RANGES[g][t];
				cur[g][t] = range[MIN] + (range[MAX] - range[MIN]) * profile / (PROFILES + 1);
			}
			fanAuto[g] = false;
		}
		return "Profile " + profile + " applied";
	}

	private String mahm() {
		StringBuilder sb = new StringBuilder("<HardwareMonitor><HardwareMonitorEntries>");
		int id = 0;
		for (int g = 0; g < cur.length; g++) {
			float core = cur[g][0] / 100f, memory = cur[g][2] / 100f, fan = cur[g][3] / 1000f;
			float temperature = 30 + core / 40 + memory / 100 - fan / 4;
			id = sensor(sb, id, g, "temperature", "\u00b0C", "%.1f", temperature, 100);
			id = sensor(sb, id, g, "core clock", "MHz", "%.0f", core, 2000);
			id = sensor(sb, id, g, "memory clock", "MHz", "%.0f", memory, 2000);
			id = sensor(sb, id, g, "fan speed", "%", "%.0f", fan, 100);
		}
		return sb.append("</HardwareMonitorEntries></HardwareMonitor>").toString();
	}

	private static int sensor(StringBuilder sb, int id, int gpu, String name, String units, String format, float data, int max) {
		String srcName = "GPU" + (gpu + 1) + " " + name;
		sb.append("<HardwareMonitorEntry>");
		element(sb, "srcName", srcName);
		element(sb, "srcUnits", units);
		element(sb, "localizedSrcName", srcName);
		element(sb, "localizedSrcUnits", units);
		element(sb, "recommendedFormat", format);
		element(sb, "data", Float.toString(data));
		element(sb, "minLimit", "0");
		element(sb, "maxLimit", Integer.toString(max));
		element(sb, "flags", "NONE");
		element(sb, "gpu", Integer.toString(gpu));
		element(sb, "srcId", Integer.toString(id));
		sb.append("</HardwareMonitorEntry>");
		return id + 1;
	}

	private String macm() {
		StringBuilder sb = new StringBuilder("<ControlMemory><ControlMemoryHeader>");
		element(sb, "gpuEntryCount", Integer.toString(cur.length));
		element(sb, "masterGpu", "0");
		element(sb, "flags", sync ? "LINK,SYNC" : "LINK");
		sb.append("</ControlMemoryHeader><GpuEntries>");
		for (int g = 0; g < cur.length; g++) {
			sb.append("<ControlMemoryGpuEntry device=\"").append(DEVICES[g]).append("\">");
			element(sb, "flags", g == 0 ? FLAGS : FLAGS + ",SYNCHRONIZED_WITH_MASTER");
			for (int t = 0; t < TAGS.length; t++) {
				if (TAGS[t].equals("fanSpeed")) {
					element(sb, "fanFlagsCur", fanAuto[g] ? "AUTO" : "NONE");
					element(sb, "fanFlagsDef", "AUTO");
				}
				element(sb, TAGS[t] + "Min", Integer.toString(RANGES[g][t][MIN]));
				element(sb, TAGS[t] + "Max", Integer.toString(RANGES[g][t][MAX]));
				element(sb, TAGS[t] + "Cur", Integer.toString(cur[g][t]));
				element(sb, TAGS[t] + "Def", Integer.toString(RANGES[g][t][DEF]));
			}
			sb.append("</ControlMemoryGpuEntry>");
		}
		return sb.append("</GpuEntries></ControlMemory>").toString();
	}

	private static String message(String text) {
		return element(new StringBuilder("<response>"), "message", text).append("</response>").toString();
	}

	private static String error(String message, String inner) {
		StringBuilder sb = new StringBuilder("<error>");
		element(sb, "message", message);
		return element(sb, "innerMessage", inner).append("</error>").toString();
	}

	private static StringBuilder element(StringBuilder sb, String name, String text) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return sb.append('<').append(name).append('>').append(escaped).append("</").append(name).append('>');
	}
}
