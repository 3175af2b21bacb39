// Stand-in for the simulated stock-trading site's server, which can't be had here.
// It serves both sites, /asqx (url_asqx) and /dasai (url_dasai), each from its own books loaded
// from stubs/seed.txt, and answers every request the app sends from that state.
// Alone: java stubs/tradesite/TradeSite.java [port] [seed file]
package tradesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TradeSite {
	public static final int PORT = 19380;
	/** The signing key the app shares with the site. */
	static final String SING = "moni2013";
	static final String[] PAST = {"昨天市值", "上周市值", "上月市值", "上季市值", "上年市值"};
	static final String[] PERIOD = {"今天", "今周", "今月", "今季", "今年"};

	static class Account {
		String user, kind, date, team, market;
		int id;
		double cash, frozen, opening, backup, fee;
		double[] past = new double[5];
	}

	static class Holding {
		int id, account, shares, held;
		String code;
	}

	static class Order {
		int id, account, count;
		boolean buy;
		String code;
		double price, frozen;
	}

	/** One site's books. */
	static class Book {
		final Map<String, String> users = new HashMap<>();
		final List<Account> accounts = new ArrayList<>();
		final Map<String, String[]> quotes = new LinkedHashMap<>();
		final List<Holding> holdings = new ArrayList<>();
		final List<Order> orders = new ArrayList<>();
		int nextHolding = 1, nextOrder = 1;

		Book(List<String> seed) {
			for (String line : seed) {
				String[] f = line.trim().split("\\s+");
				if (f[0].isEmpty() || f[0].startsWith("#")) continue;
				switch (f[0]) {
				case "user": users.put(f[1], f[2]); break;
				case "account": {
					Account a = new Account();
					a.user = f[1]; a.kind = f[2]; a.id = Integer.parseInt(f[3]);
					a.cash = num(f[4]); a.opening = num(f[5]); a.date = f[6]; a.team = f[7]; a.market = f[8];
					for (int i = 0; i < 5; i++) a.past[i] = num(f[9 + i]);
					a.backup = num(f[14]); a.fee = num(f[15]);
					accounts.add(a);
					break;
				}
				case "stock": quotes.put(f[1], f); break;
				case "hold": holding(Integer.parseInt(f[1]), f[2]).shares = Integer.parseInt(f[3]); break;
				case "order": place(account(Integer.parseInt(f[1])), f[2].equals("buy"), f[3], num(f[4]), Integer.parseInt(f[5])); break;
				default: throw new IllegalArgumentException("seed: " + line);
				}
			}
		}

		Account account(int id) {
			for (Account a : accounts) if (a.id == id) return a;
			return null;
		}

		Account account(String user, String kind) {
			for (Account a : accounts) if (a.user.equals(user) && a.kind.equals(kind)) return a;
			return null;
		}

		Holding find(int account, String code) {
			for (Holding h : holdings) if (h.account == account && h.code.equals(code)) return h;
			return null;
		}

		Holding holding(int account, String code) {
			Holding h = find(account, code);
			if (h == null) {
				h = new Holding();
				h.id = nextHolding++; h.account = account; h.code = code;
				holdings.add(h);
			}
			return h;
		}

		List<Holding> holdings(Account a) {
			List<Holding> list = new ArrayList<>();
			for (Holding h : holdings) if (h.account == a.id && h.shares > 0) list.add(h);
			return list;
		}

		List<Order> orders(Account a) {
			List<Order> list = new ArrayList<>();
			for (Order o : orders) if (o.account == a.id) list.add(o);
			return list;
		}

		/** A waiting order: a buy freezes its cash, a sell holds its shares. */
		void place(Account a, boolean buy, String code, double price, int count) {
			Order o = new Order();
			o.id = nextOrder++; o.account = a.id; o.buy = buy; o.code = code; o.price = price; o.count = count;
			if (buy) {
				o.frozen = round(price * count * (1 + a.fee));
				a.cash -= o.frozen;
				a.frozen += o.frozen;
			} else {
				holding(a.id, code).held += count;
			}
			orders.add(o);
		}

		String name(String code) { return quotes.containsKey(code) ? quotes.get(code)[2] : ""; }
		double price(String code, int field) { return num(quotes.get(code)[field]); }

		double marketValue(Account a) {
			double v = 0;
			for (Holding h : holdings(a)) v += h.shares * price(h.code, 5);
			return round(v);
		}

		double total(Account a) { return a.cash + a.frozen + marketValue(a); }
	}

	final Map<String, Book> books = new HashMap<>();
	final List<String> seed;
	/** Each request as "site:T", oldest first. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;

	public TradeSite(Path seedFile) throws IOException {
		seed = Files.readAllLines(seedFile, StandardCharsets.UTF_8);
		reset();
	}

	/** Both sites' books back to the seed. */
	public synchronized void reset() {
		books.put("asqx", new Book(seed));
		books.put("dasai", new Book(seed));
		log.clear();
	}

	public TradeSite start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		for (String site : books.keySet()) {
			server.createContext("/" + site, exchange -> handle(site, exchange));
		}
		server.start();
		return this;
	}

	public void stop() { server.stop(0); }

	void handle(String site, HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
		}
		String answer;
		synchronized (this) {
			log.add(site + ":" + p.get("T"));
			answer = answer(books.get(site), p);
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	String answer(Book b, Map<String, String> p) {
		String T = p.getOrDefault("T", ""), una = p.getOrDefault("una", "");
		if (!md5(una + SING).equals(p.get("sing"))) return error("签名错误");
		if (T.equals("hq")) return hq(b, p.getOrDefault("Code", ""));
		if (T.equals("login")) {
			if (!b.users.containsKey(una) || !b.users.get(una).equals(p.get("unp"))) return error("用户名或密码错误");
			return "{\"error\":\"1\",\"LoginName\":" + q(una) + ",\"Text\":\"登录成功\"}";
		}
		if (!b.users.containsKey(una)) return error("用户不存在");
		Account a = p.containsKey("uid") ? b.account(toInt(p.get("uid"))) : b.account(una, p.getOrDefault("ZhName", ""));
		switch (T) {
		case "zh": return a == null ? error("账户不存在") : zh(a, num(p.get("purchase")));
		case "Buy": return owned(a, una) ? buy(b, a, p.getOrDefault("Code", ""), num(p.get("purchase")), toInt(p.get("Amount"))) : error("账户不存在");
		case "sell": return owned(a, una) ? sell(b, a, p.getOrDefault("Code", ""), num(p.get("Money")), toInt(p.get("sellcount"))) : error("账户不存在");
		case "cg": return owned(a, una) ? cg(b, a, p) : "{\"cg\":[]}";
		case "cgid": return cgid(b, a, una, p);
		case "cd": return owned(a, una) ? cd(b, a, p) : "{\"chedang\":[]}";
		case "cddel": return cddel(b, una, toInt(p.get("id")));
		case "zhxx": return owned(a, una) ? zhxx(b, a) : "{\"zhxx\":[]}";
		default: return error("未知请求");
		}
	}

	static boolean owned(Account a, String una) { return a != null && a.user.equals(una); }

	String hq(Book b, String code) {
		String[] f = b.quotes.get(code);
		if (f == null) return error("没有该股票");
		StringBuilder s = new StringBuilder("{\"code\":" + q(code) + ",\"codename\":" + q(f[2]));
		String[] keys = {"zuoshou", "jinkai", "zuixin", "buyjia1", "buyjia2", "buyjia3", "buyjia4", "buyjia5",
				"selljia1", "selljia2", "selljia3", "selljia4", "selljia5"};
		for (int i = 0; i < keys.length; i++) s.append(",\"").append(keys[i]).append("\":").append(q(money(num(f[3 + i]))));
		return s.append("}").toString();
	}

	String zh(Account a, double price) {
		long lots = price <= 0 ? 0 : (long) Math.floor(a.cash / (price * 100 * (1 + a.fee)) + 1e-9);
		return "{\"xjye\":" + q(money(a.cash)) + ",\"kmsl\":" + q(String.valueOf(lots * 100))
				+ ",\"usid\":" + q(String.valueOf(a.id)) + ",\"mrsxf\":" + q(String.valueOf(a.fee)) + "}";
	}

	String buy(Book b, Account a, String code, double price, int count) {
		if (!b.quotes.containsKey(code)) return error("没有该股票");
		if (price <= 0 || count <= 0) return error("委托价格或数量有误");
		double cost = round(price * count * (1 + a.fee));
		if (cost > a.cash + 1e-9) return error("可用资金不足");
		double ask1 = b.price(code, 11);
		if (ask1 > 0 && price >= ask1) {
			a.cash -= cost;
			b.holding(a.id, code).shares += count;
			return ok("买入成功，成交" + count + "股");
		}
		b.place(a, true, code, price, count);
		return ok("委托成功，等待成交");
	}

	String sell(Book b, Account a, String code, double price, int count) {
		Holding h = b.find(a.id, code);
		if (price <= 0 || count <= 0) return error("委托价格或数量有误");
		if (h == null || count > h.shares - h.held) return error("可卖数量不足");
		double bid1 = b.price(code, 6);
		if (bid1 > 0 && price <= bid1) {
			a.cash += round(price * count * (1 - a.fee));
			h.shares -= count;
			return ok("卖出成功，成交" + count + "股");
		}
		b.place(a, false, code, price, count);
		return ok("委托成功，等待成交");
	}

	static <E> List<E> page(List<E> all, Map<String, String> p) {
		int size = Math.max(1, toInt(p.get("PageSize"))), index = Math.max(1, toInt(p.get("PageIndex")));
		int from = Math.min(all.size(), (index - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	String cg(Book b, Account a, Map<String, String> p) {
		List<String> rows = new ArrayList<>();
		for (Holding h : page(b.holdings(a), p)) {
			rows.add("{\"id\":" + q(String.valueOf(h.id)) + ",\"UserID\":" + q(String.valueOf(a.id)) + ",\"股票代码\":" + q(h.code)
					+ ",\"股票名称\":" + q(b.name(h.code)) + ",\"剩余数量\":" + q(String.valueOf(h.shares)) + "}");
		}
		return "{\"cg\":[" + String.join(",", rows) + "]}";
	}

	String cgid(Book b, Account a, String una, Map<String, String> p) {
		int id = toInt(p.get("id"));
		String row = "";
		if (owned(a, una) && a.kind.equals(p.get("ZhName"))) {
			for (Holding h : b.holdings(a)) {
				if (h.id == id) {
					row = "{\"股票代码\":" + q(h.code) + ",\"股票名称\":" + q(b.name(h.code))
							+ ",\"可卖数量\":" + q(String.valueOf(h.shares - h.held)) + "}";
				}
			}
		}
		return "{\"cgid\":[" + row + "]}";
	}

	String cd(Book b, Account a, Map<String, String> p) {
		List<String> rows = new ArrayList<>();
		for (Order o : page(b.orders(a), p)) {
			rows.add("{\"id\":" + q(String.valueOf(o.id)) + ",\"股票代码\":" + q(o.code) + ",\"股票名称\":" + q(b.name(o.code))
					+ ",\"发生数量\":" + q(String.valueOf(o.count)) + "}");
		}
		return "{\"chedang\":[" + String.join(",", rows) + "]}";
	}

	String cddel(Book b, String una, int id) {
		for (Order o : b.orders) {
			Account a = b.account(o.account);
			if (o.id == id && a.user.equals(una)) {
				b.orders.remove(o);
				if (o.buy) {
					a.cash += o.frozen;
					a.frozen -= o.frozen;
				} else {
					b.find(a.id, o.code).held -= o.count;
				}
				return ok("撤单成功");
			}
		}
		return error("没有该委托");
	}

	String zhxx(Book b, Account a) {
		double total = b.total(a);
		StringBuilder s = new StringBuilder("{\"zhxx\":[{");
		s.append("\"现金余额\":").append(q(money(a.cash))).append(",\"冻结资金\":").append(q(money(a.frozen)))
				.append(",\"股票市值\":").append(q(money(b.marketValue(a)))).append(",\"盈亏总额\":").append(q(money(total - a.opening)))
				.append(",\"开户金额\":").append(q(money(a.opening))).append(",\"开户日期\":").append(q(a.date))
				.append(",\"团体名称\":").append(q(a.team)).append(",\"市场类别\":").append(q(a.market))
				.append(",\"股市市值备份\":").append(q(money(a.backup)));
		for (int i = 0; i < 5; i++) {
			int rank = 1;
			for (Account other : b.accounts) {
				if (other.kind.equals(a.kind) && b.total(other) - other.past[i] > total - a.past[i] + 1e-9) rank++;
			}
			s.append(",\"").append(PAST[i]).append("\":").append(q(money(a.past[i])))
					.append(",\"").append(PERIOD[i]).append("收益\":").append(q(money(total - a.past[i])))
					.append(",\"").append(PERIOD[i]).append("排行\":").append(q(String.valueOf(rank)));
		}
		return s.append("}]}").toString();
	}

	static String ok(String text) { return "{\"error\":\"1\",\"Text\":" + q(text) + "}"; }
	static String error(String text) { return "{\"error\":\"0\",\"Text\":" + q(text) + "}"; }
	static String q(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
	static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }
	static double round(double v) { return Math.round(v * 100) / 100.0; }
	static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format(Locale.ROOT, "%02x", x));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		Path seedFile = Paths.get(args.length > 1 ? args[1] : "stubs/seed.txt");
		new TradeSite(seedFile).start(port);
		System.out.println("Stand-in trading site on http://localhost:" + port + "/asqx and /dasai");
	}
}
