/*
 * Billing stand-in for the SMS payment service, which is not rebuilt here. It keeps what
 * setSmsInfo gives it and always answers unpaid; only a test's own call to setPaid changes that.
 */
public class PaymentHandler {
    private static PaymentHandler handler = null;
    private static boolean paid = false;
    String number;
    String code;

    public static PaymentHandler getInstance() {
        if (handler == null) {
            handler = new PaymentHandler();
        }
        return handler;
    }

    /**
     * For tests only.
     */
    static void setPaid(boolean value) {
        paid = value;
    }

    public void setSmsInfo(String number, String code) {
        this.number = number;
        this.code = code;
    }

    /**
     * True when the message was sent and paid for.
     */
    public boolean sendSms() {
        return paid;
    }
}
