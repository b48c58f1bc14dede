package com.tormerix.pboc;

/**
 * An application card and terminal share, as offered for selection: its label and AID (hex).
 */
public class PaymentApplication {
    private final String label;
    private final String aid;

    public PaymentApplication(String label, String aid) {
        this.label = label;
        this.aid = aid;
    }

    public String getLabel() {
        return label;
    }

    public String getAid() {
        return aid;
    }
}
