/*
 * The content server that serves the data sets, on 127.0.0.1: Jetty's ResourceHandler serves a
 * folder's files (with Range requests answered 206) under the path of the configured base URL.
 */
package standin;

import java.net.InetSocketAddress;
import java.net.URI;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;

public final class ContentServer implements AutoCloseable {
	/**
	 * Port 0 takes a free port, so url() must be asked after start instead of reusing the
	 * configured base URL's host.
	 */
	private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
	private final String path;

	/**
	 * Serves dir under the path of baseUrl; handlers given first (a test's error answers) are
	 * asked before the files.
	 */
	public ContentServer(String dir, String baseUrl, Handler... first) throws Exception {
		path = URI.create(baseUrl).getPath();
		ResourceHandler files = new ResourceHandler();
		files.setResourceBase(dir);
		files.setDirectoriesListed(false);
		HandlerList handlers = new HandlerList(first);
		handlers.addHandler(files);
		ContextHandler context = new ContextHandler(path);
		context.setHandler(handlers);
		server.setHandler(context);
		server.start();
	}

	/** The base URL on this machine: same path, this server's host and port. */
	public String url() {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
