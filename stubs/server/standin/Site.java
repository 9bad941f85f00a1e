/* Stand-in web server (not part of the app): one group of outside pages it answers. */
package standin;

public interface Site {

    /** The answer to the request, or null when this site does not serve it. */
    Response handle(Request request, Data data);
}
