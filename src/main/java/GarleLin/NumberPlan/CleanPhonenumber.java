/*
 * Unchangeable pair holding one phone number in two forms: fully cleaned, and with readability
 * characters kept.
 */
package GarleLin.NumberPlan;

public class CleanPhonenumber {
    private String withReadabilityChars = null;
    private String completeCleaned = null;

    /**
     * The cleaned form comes first; swapping the arguments would swap what the two getters return.
     */
    public CleanPhonenumber(String completeCleaned, String withReadabilityChars) {
        this.completeCleaned = completeCleaned;
        this.withReadabilityChars = withReadabilityChars;
    }

    public String getCompleteCleaned() {
        return completeCleaned;
    }

    public String getWithReadabilityChars() {
        return withReadabilityChars;
    }
}
