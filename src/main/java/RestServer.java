/*
 * Serves GET and POST requests by handing them to a worker class named in the "request" parameter,
 * passing the remaining parameters to it and writing back its string reply. getWorker looks the
 * name up in a shared map. If the name is not there, createWorker builds the worker by reflection,
 * and the map keeps it only when the worker asks to be cached. A request without the parameter
 * gets a plain ready message.
 */
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestServer extends HttpServlet {

	
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by fully qualified class name, shared by all requests, and only read or written inside
	 * the synchronized getWorker.
	 */
	HashMap<String,RestWorker> workers = new HashMap<String,RestWorker>(111);
		
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
			
	}
    @Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req,resp);
		
	}
    @Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		ServletOutputStream out = resp.getOutputStream();
		String urlKey = req.getParameter("request");
		if ( urlKey == null ) {
			out.println("REST Server Ready");
			out.flush();
			return;
		}
		// A copy is made because the servlet API's parameter map is immutable, so "request" can
		// only be removed from a copy.
		HashMap params = new HashMap(req.getParameterMap());
		params.remove("request");
		
		String response;
		// An unknown or unloadable class name gets a text reply rather than an error status.
		RestWorker worker = getWorker ( urlKey );
		if ( worker != null ) {
			response = worker.onRequest(params);
		} else {
			StringBuilder sb = new StringBuilder("No REST worker for ");
			sb.append(urlKey);
			response = sb.toString();
		}
		out.println(response);
		out.flush();
	}
	/**
	 * A null result is never stored, so a bad name is resolved again on every request.
	 */
	public synchronized RestWorker getWorker ( String className ){
		RestWorker worker = workers.get(className);
		if ( worker == null ) {
			worker = createWorker ( className );
			if ( worker != null && worker.cacheReference() ) {
				StringBuilder sb = new StringBuilder("Caching worker ");
				sb.append(className);
				log(sb.toString());
				workers.put ( className, worker );
			}
		}
		return worker;
	}
    public RestWorker createWorker ( String className ) {
        try {
        	StringBuilder sb = new StringBuilder("createWorker called for ");
        	sb.append(className);
        	log(sb.toString());
            // load without initializing, so only RestWorker classes ever get run
            Class compClass = Class.forName(className, false, RestServer.class.getClassLoader());
            if ( compClass == null ) {
            	return null;
            } 
            // Checking the type before newInstance means only RestWorker implementations are ever
            // constructed.
            if ( !RestWorker.class.isAssignableFrom(compClass) ) {
            	return null;
            }
            return (RestWorker) compClass.newInstance();
        } catch ( Exception e ) {
        	// Any reflection failure, such as a missing class or no public no-argument
        	// constructor, is logged and turned into null.
        	log(e.getMessage(),e);
            return null;
        }
    }


}
