/*
 * A serializable log entry holding a time, a class and method name, a description, a severity
 * type, exception text and an environment. The type is meant to take one of the four constants.
 * EventTrace carries lists of these entries.
 */
package in.bravatia.models;

import java.io.Serializable;
import java.util.Date;

public class Event implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored events readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 8178954910636543243L;
    
    public static final String INFO = "INFO";
    public static final String DEBUG = "DEBUG";
    public static final String WARNING = "WARNING";
    public static final String ERROR = "ERROR";
    
    public Date datetime;
    public String class_name;
    public String method;
    public String description;
    public String type;
    public String exception;
    public String environment;
    public String content;
    
    public Event(Date datetime, String class_name, String method, String description, String type, String exception, String environment) {
        this.datetime = datetime;
        this.class_name = class_name;
        this.method = method;
        this.description = description;
        this.type = type;
        this.exception = exception;
        this.environment = environment;
        // No constructor argument fills content; it starts as an empty string, never null.
        this.content = new String();
    }
}
