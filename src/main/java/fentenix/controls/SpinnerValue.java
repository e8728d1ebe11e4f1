package fentenix.controls;

/**
 * One value of a Spinner: the label shown and the code returned for it.
 */
public class SpinnerValue {

    public String label;
    public String strCode;
    public int intCode;
    public Object object;

    public SpinnerValue(String label, int code) {
        this.label = label;
        this.intCode = code;
        this.strCode = String.valueOf(code);
    }
}
