package in.bravatia.models;

import java.io.Serializable;

/**
 * Records whether the user has already seen the welcome wizard steps.
 */
public class Welcome implements Serializable {

    private static final long serialVersionUID = 45217674546810472L;
    /**
     * The constructor always overwrites this initial value.
     */
    public boolean done = true;

    public Welcome(boolean done) {
        this.done = done;
    }
}
