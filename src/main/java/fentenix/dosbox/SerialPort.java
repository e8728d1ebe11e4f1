/*
 * Two serial port settings: disabled, or modem.
 */
package fentenix.dosbox;

public enum SerialPort {
    disabled,
    modem
}
