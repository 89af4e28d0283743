// Stand-in for the game's server: only the two device endpoints that AndroidGCMPlugin calls, on
// the JDK's HTTP server, with the saved registration ids kept in memory.
package com.ralrerix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameServer{
	public final List<String> devices = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	
	// Port 0 takes any free one.
	public GameServer(int port) throws IOException{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gcm_save_device.php", exchange -> {
			String regId = regId(exchange);
			if(!devices.contains(regId)){
				devices.add(regId);
			}
			answer(exchange, "{\"device_id\":" + devices.indexOf(regId) + "}");
		});
		server.createContext("/gcm_delete_device.php", exchange ->
			answer(exchange, "{\"success\":" + devices.remove(regId(exchange)) + "}"));
		server.start();
	}
	
	// The serverPath that AndroidGCMPlugin.init takes.
	public String path(){
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
	
	public void stop(){
		server.stop(0);
	}
	
	private static String regId(HttpExchange exchange){
		String query = exchange.getRequestURI().getQuery(); // reg_id=<id>
		return query.substring(query.indexOf('=') + 1);
	}
	
	private static void answer(HttpExchange exchange, String json) throws IOException{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try(OutputStream out = exchange.getResponseBody()){
			out.write(body);
		}
	}
}
