/*
 * Client for a remote REST interface. Each public method builds a relative request path with
 * URL-encoded parameters, pairs it with a SAX handler for that response's shape, and runs both
 * through a Processor. The Processor fetches the URL over HTTP and unwraps gzip when the server
 * used it. It then feeds the XML through a RestHandler wrapped around the chosen handler and
 * returns that handler's result. Server error responses and network failures reach callers as a
 * FisheyeException whose type tells them apart.
 */
package com.elbelix.fisheye.internal.service;

import com.elbelix.fisheye.domain.Changeset;
import com.elbelix.fisheye.domain.Changesets;
import com.elbelix.fisheye.domain.DateConverter;
import com.elbelix.fisheye.domain.PathHistory;
import com.elbelix.fisheye.domain.PathInfo;
import com.elbelix.fisheye.domain.QueryResultData;
import com.elbelix.fisheye.domain.Revision;
import com.elbelix.fisheye.domain.RevisionKey;
import com.elbelix.fisheye.domain.Version;
import com.elbelix.fisheye.domain.query.IQueryMatchListener;
import com.elbelix.fisheye.domain.query.Query;
import com.elbelix.fisheye.service.FisheyeException;
import com.elbelix.fisheye.service.FisheyeService;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class FisheyeServiceImpl implements FisheyeService {
	
	private final String baseUrl;

	/**
	 * Adding a missing trailing slash makes relative paths join as a subpath, so a base ending
	 * "fisheye" gives "fisheye/api/rest/listPaths" rather than "fisheyeapi/rest/listPaths".
	 */
	public FisheyeServiceImpl(String baseUrl) {
		if (!baseUrl.endsWith("/")) {
			this.baseUrl = baseUrl + "/";
		}
		else {
			this.baseUrl = baseUrl;
		}
	}

	/**
	 * Both version calls pass no auth token, so the request has no auth parameter, and the
	 * returned text is read by Version.fromString.
	 */
	public Version crucibleVersion() throws FisheyeException {
		String version = new Processor<String>(baseUrl, "api/rest/crucibleVersion", null, new StringHandler()).process();
		return Version.fromString(version);
	}

	public Version fisheyeVersion() throws FisheyeException {
		String version = new Processor<String>(baseUrl, "api/rest/fisheyeVersion", null, new StringHandler()).process();
		return Version.fromString(version);
	}
	
	public Changeset getChangeset(String auth, String rep, String csid) throws FisheyeException {
		return new Processor<Changeset>(baseUrl, "api/rest/getChangeset?rep="+encode(rep)+"&csid="+encode(csid), auth, new ChangesetHandler()).process();
	}

	public PathInfo[] listPaths(String auth, String rep, String path) throws FisheyeException {
		// The requested path goes to PathInfoHandler as the base the returned names are relative
		// to, and the collected list is copied into an array.
		Processor<List<PathInfo>> processor = new Processor<List<PathInfo>>(baseUrl, "api/rest/listPaths?rep="+encode(rep)+"&path="+encode(path), auth, new ArrayHandler<PathInfo>("pathinfo", new PathInfoHandler(path)));
		List<PathInfo> pathList = processor.process();
		return pathList.toArray(new PathInfo[pathList.size()]);
	}

	public Revision getRevision(String auth, String rep, String path, String rev) throws FisheyeException {
		return new Processor<Revision>(baseUrl, "api/rest/getRevision?rep="+encode(rep)+"&path="+encode(path)+"&rev="+encode(rev), auth, new RevisionHandler()).process();
	}

	/**
	 * Both dates are optional: a null date leaves its parameter out of the request, and a given
	 * one is written in DateConverter's string form.
	 */
	public Changesets listChangesets(String auth, String rep, String path, Date start, Date end) throws FisheyeException {
		StringBuilder sb = new StringBuilder();
		sb.append("api/rest/listChangesets?rep=");
		sb.append(encode(rep));
		sb.append("&path=");
		sb.append(encode(path));
		if (start != null) {
			sb.append("&start=");
			sb.append(DateConverter.asString(start));
		}
		if (end != null) {
			sb.append("&end=");
			sb.append(DateConverter.asString(end));
		}
		return new Processor<Changesets>(baseUrl, sb.toString(), auth, new ChangesetsHandler()).process();
	}

	public String[] listRepositories(String auth) throws FisheyeException {
		return new Processor<String[]>(baseUrl, "api/rest/listRepositories", auth, new StringArrayHandler()).process();
	}
	
	
	public PathHistory listPathHistory(String auth,  String rep, String path) throws FisheyeException {
		return new Processor<PathHistory>(baseUrl, "api/rest/listPathHistory?rep="+encode(rep)+"&path="+encode(path), auth, new PathHistoryHandler()).process();
	}

	public String[] listTagsForRevision(String auth, String rep, String path, String rev) throws FisheyeException {
		return new Processor<String[]>(baseUrl, "api/rest/listTagsForRevision?rep="+encode(rep)+"&path="+encode(path)+"&rev="+encode(rev), auth, new StringArrayHandler()).process();
	}
	
	public String login(String username, String password) throws FisheyeException {
		return new Processor<String>(baseUrl, "api/rest/login?username="+encode(username)+"&password="+encode(password), null, new StringHandler()).process();
	}
	
	public boolean logout(String auth) throws FisheyeException {
		return new Processor<Boolean>(baseUrl, "api/rest/logout", auth, new BooleanHandler()).process();
	}
	
	/**
	 * With return values, QueryResultsHandler passes each row to the listener while the response
	 * is still being parsed. Without them, the response is read as a list of revision keys, and
	 * each key reaches the listener only after the whole list is parsed. A listener exception on
	 * one key is printed and the loop moves on to the next.
	 */
	public void query(String auth, String rep, Query query, final IQueryMatchListener resultListener) throws FisheyeException {
		try {
			Query.ReturnValue[] returnValues = query.getReturnValues();
			String eyeQl = query.generateEyeQl();
			if (returnValues.length > 0) {
				Processor<QueryResultData> processor = new Processor<QueryResultData>(baseUrl, "api/rest/query?rep="+encode(rep)+"&query="+URLEncoder.encode(eyeQl, "utf-8"), auth, new QueryResultsHandler(returnValues, resultListener));
				processor.process();			
			}
			else {
				ArrayHandler<RevisionKey> rkHandler = new ArrayHandler<RevisionKey>("revisionkey", new RevisionKeyHandler());
				Processor<List<RevisionKey>> processor = new Processor<List<RevisionKey>>(baseUrl, "api/rest/query?rep="+encode(rep)+"&query="+URLEncoder.encode(eyeQl, "utf-8"), auth, rkHandler);
				for (RevisionKey revision : processor.process()) {
					try {
						resultListener.matchRevisionKey(revision);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	/** A parameter's value as the query part of a URL carries it, whatever characters it holds. */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
	
	/**
	 * Holds one request: the base URL, the relative path with its query, an optional auth token
	 * and the handler that turns the response into a T; each instance here gets a single process
	 * call.
	 */
	private static class Processor<T> {

		private final Handler<T> handler;
		private final String baseUrl;
		private final String path;
		private final String auth;

		public Processor(String baseUrl, String path, String auth, Handler<T> handler) {
			this.baseUrl = baseUrl;
			this.path = path;
			this.auth = auth;
			this.handler = handler;
		}

		public T process() throws FisheyeException {
			HttpURLConnection connection = null;
			try {
				// A call made with a token from login carries it as the auth parameter.
				URL url = new URL(baseUrl + path + (auth == null ? "" : (path.indexOf('?') == -1 ? "?" : "&") + "auth=" + encode(auth)));
				connection = (HttpURLConnection) url.openConnection();
				// Asking for gzip only permits compression; the Content-Encoding check below
				// decides whether the stream is unwrapped, since the server may answer
				// uncompressed.
				connection.setRequestProperty("Accept-Encoding", "gzip");
	            
				XMLReader reader = XMLReaderFactory.createXMLReader();
				// Every external entity resolves to empty input, so a DOCTYPE in the response
				// never makes the parser fetch anything from elsewhere.
				reader.setEntityResolver(new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// RestHandler drops the root element, turns an error root into a FisheyeException,
				// and makes the root's start and end the handler's startDocument and endDocument.
				reader.setContentHandler(new RestHandler(handler));

				InputStream inputStream = connection.getInputStream();
				String encoding = connection.getHeaderField("Content-Encoding");
	            if (encoding != null && "gzip".equals(encoding)) {
	            	inputStream = new GZIPInputStream(inputStream);
	            }				
				
				reader.parse(new InputSource(inputStream));

				return handler.getResult();
			}
			catch (SAXException e) {
				// A FisheyeException raised by RestHandler arrives wrapped in a SAXException and
				// is rethrown unchanged; any other parse failure, such as a malformed date,
				// becomes a SERVER_ERROR.
				Exception causedBy = e.getException();
				if (causedBy instanceof FisheyeException) {
					throw (FisheyeException)causedBy;
				}
				
				throw new FisheyeException(FisheyeException.ExceptionType.SERVER_ERROR, "Unable to process response from server");
			}
			catch (UnknownHostException e) {
				throw new FisheyeException(FisheyeException.ExceptionType.CONNECT_ERROR, "Unknown host");
			}
			catch (ConnectException e) {
				throw new FisheyeException(FisheyeException.ExceptionType.CONNECT_ERROR, "Connection failed");
			}
			catch (FileNotFoundException e) {
				throw new FisheyeException(FisheyeException.ExceptionType.INTERFACE_DISABLED, "Unable to locate remote API");
			}
			catch (Exception e) {
				throw new FisheyeException("Server error");
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

	}

}
