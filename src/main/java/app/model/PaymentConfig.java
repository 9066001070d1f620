/*
 * Holds payment settings parsed from JSON: a config id, a payment type, an enabled flag for each
 * of six payment channels, and a minimum and maximum amount per channel. fromJson changes this
 * instance and returns it, and getters expose the type, the flags and some maximum amounts. Fields
 * start at Java's zero values, so a channel missing from the JSON reads as disabled with limits of
 * 0.0.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PaymentConfig implements Serializable {
    /**
     * Filled from the JSON key id, and it has no getter.
     */
    private int configId;
    private int paymentType;


    /**
     * Primitive booleans with no initializer start false, so a channel is enabled only when its
     * key is present and reads as true.
     */
    private boolean bocPaymentsEnabled;
    private boolean cargillsPaymentsEnabled;
    private boolean justPayPaymentsEnabled;
    private boolean inAppPaymentsEnabled;
    private boolean paymasterPointsPaymentsEnabled;
    private boolean ezcashPaymentsEnabled;

    /**
     * Each minimum and maximum is stored as given without being compared, so a JSON with a minimum
     * of 500 and a maximum of 100 is kept as is.
     */
    private double bocMinPaymentAmount ;
    private double bocMaxPaymentAmount;

    private double cargillsMinPaymentAmount;
    private double cargillsMaxPaymentAmount;

    private double justPayMinPaymentAmount;
    private double justPayMaxPaymentAmount;

    private double inAppMinPaymentAmount;
    private double inAppMaxPaymentAmount;

    private double ppMinPaymentAmount;
    private double ppMaxPaymentAmount;

    private double ezcashMinPaymentAmount;
    private double ezcashMaxPaymentAmount;

    /**
     * Minimum amounts have no getters, and maximum amounts have getters only for the boc,
     * cargills, inApp, justPay and pp channels.
     */
    public double getBocMaxPaymentAmount() {
        return bocMaxPaymentAmount;
    }

    public double getCargillsMaxPaymentAmount() {
        return cargillsMaxPaymentAmount;
    }

    public double getInAppMaxPaymentAmount() {
        return inAppMaxPaymentAmount;
    }

    public double getJustPayMaxPaymentAmount() {
        return justPayMaxPaymentAmount;
    }

    public boolean isCargillsPaymentsEnabled() {
        return cargillsPaymentsEnabled;
    }

    public boolean isEzcashPaymentsEnabled() {
        return ezcashPaymentsEnabled;
    }

    public boolean isInAppPaymentsEnabled() {
        return inAppPaymentsEnabled;
    }

    public boolean isJustPayPaymentsEnabled() {
        return justPayPaymentsEnabled;
    }

    public boolean isPaymasterPointsPaymentsEnabled() {
        return paymasterPointsPaymentsEnabled;
    }

    /**
     * An integer code from the JSON key paymentType, 0 when never set.
     */
    public int getPaymentType() {
        return paymentType;
    }

    public double getPpMaxPaymentAmount() {
        return ppMaxPaymentAmount;
    }

    public PaymentConfig(){}

    public PaymentConfig fromJson(JSONObject obj){
        try{
            // Each guard requires the key to exist and not be JSON null, so an absent key keeps
            // the value already held. A second call can therefore lay a partial JSON over an
            // earlier one.
            if(obj.has("id")&&!obj.isNull("id"))
                this.configId =  obj.getInt("id");
            if(obj.has("paymentType")&&!obj.isNull("paymentType"))
                this.paymentType =  obj.getInt("paymentType");
            // getBoolean throws for a value it cannot read as a boolean, and the catch absorbs it,
            // which skips every later key in this sequence.
            if(obj.has("bocPaymentsEnabled")&&!obj.isNull("bocPaymentsEnabled"))
                this.bocPaymentsEnabled =  obj.getBoolean("bocPaymentsEnabled");
            if(obj.has("cargillsPaymentsEnabled")&&!obj.isNull("cargillsPaymentsEnabled"))
                this.cargillsPaymentsEnabled =  obj.getBoolean("cargillsPaymentsEnabled");
            if(obj.has("justPayPaymentsEnabled")&&!obj.isNull("justPayPaymentsEnabled"))
                this.justPayPaymentsEnabled =  obj.getBoolean("justPayPaymentsEnabled");
            if(obj.has("inAppPaymentsEnabled")&&!obj.isNull("inAppPaymentsEnabled"))
                this.inAppPaymentsEnabled =  obj.getBoolean("inAppPaymentsEnabled");
            if(obj.has("paymasterPointsPaymentsEnabled")&&!obj.isNull("paymasterPointsPaymentsEnabled"))
                this.paymasterPointsPaymentsEnabled =  obj.getBoolean("paymasterPointsPaymentsEnabled");
            if(obj.has("ezcashPaymentsEnabled")&&!obj.isNull("ezcashPaymentsEnabled"))
                this.ezcashPaymentsEnabled =  obj.getBoolean("ezcashPaymentsEnabled");
            // Amounts are read with getDouble, so an integer such as 5000 becomes 5000.0.
            if(obj.has("bocMinPaymentAmount")&&!obj.isNull("bocMinPaymentAmount"))
                this.bocMinPaymentAmount =  obj.getDouble("bocMinPaymentAmount");
            if(obj.has("bocMaxPaymentAmount")&&!obj.isNull("bocMaxPaymentAmount"))
                this.bocMaxPaymentAmount =  obj.getDouble("bocMaxPaymentAmount");
            if(obj.has("cargillsMinPaymentAmount")&&!obj.isNull("cargillsMinPaymentAmount"))
                this.cargillsMinPaymentAmount =  obj.getDouble("cargillsMinPaymentAmount");
            if(obj.has("cargillsMaxPaymentAmount")&&!obj.isNull("cargillsMaxPaymentAmount"))
                this.cargillsMaxPaymentAmount =  obj.getDouble("cargillsMaxPaymentAmount");
            if(obj.has("justPayMinPaymentAmount")&&!obj.isNull("justPayMinPaymentAmount"))
                this.justPayMinPaymentAmount =  obj.getDouble("justPayMinPaymentAmount");
            if(obj.has("justPayMaxPaymentAmount")&&!obj.isNull("justPayMaxPaymentAmount"))
                this.justPayMaxPaymentAmount =  obj.getDouble("justPayMaxPaymentAmount");
            if(obj.has("inAppMinPaymentAmount")&&!obj.isNull("inAppMinPaymentAmount"))
                this.inAppMinPaymentAmount =  obj.getDouble("inAppMinPaymentAmount");
            if(obj.has("inAppMaxPaymentAmount")&&!obj.isNull("inAppMaxPaymentAmount"))
                this.inAppMaxPaymentAmount =  obj.getDouble("inAppMaxPaymentAmount");
            if(obj.has("ppMinPaymentAmount")&&!obj.isNull("ppMinPaymentAmount"))
                this.ppMinPaymentAmount =  obj.getDouble("ppMinPaymentAmount");
            if(obj.has("ppMaxPaymentAmount")&&!obj.isNull("ppMaxPaymentAmount"))
                this.ppMaxPaymentAmount =  obj.getDouble("ppMaxPaymentAmount");
            if(obj.has("ezcashMinPaymentAmount")&&!obj.isNull("ezcashMinPaymentAmount"))
                this.ezcashMinPaymentAmount =  obj.getDouble("ezcashMinPaymentAmount");
            if(obj.has("ezcashMaxPaymentAmount")&&!obj.isNull("ezcashMaxPaymentAmount"))
                this.ezcashMaxPaymentAmount =  obj.getDouble("ezcashMaxPaymentAmount");
        }catch (Exception ex){
        }
        // Returns this even after an exception, with fields up to the failing key updated and the
        // rest unchanged.
        return this;
    }

    /**
     * Works like the other flag getters, returning false unless the JSON set this flag to true.
     */
    public boolean isBocPaymentsEnabled() { return bocPaymentsEnabled; }
}
