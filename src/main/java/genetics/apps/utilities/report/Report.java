package genetics.apps.utilities.report;

public class Report {

    /**
     * Entry point with no body, so running it does nothing and exits.
     */
    public static void main(String[] args) {

    }
}
