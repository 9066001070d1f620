/*
 * Serializable bean holding a code, description, message, response code, count, rate, total and
 * two point amounts. Each is set and read through plain getters and setters; nothing here computes
 * or checks them.
 */
package app.model;

import java.io.Serializable;

public class ApiError implements Serializable {

    private String code;
    private String description;
    private int count;
    private double rate;

    public double getRate() {
        return rate;
    }

    private double total;

    /**
     * Sets count, rate and total to zero explicitly, the same values Java already gives these
     * fields. The string fields stay null until set.
     */
    public ApiError() {
        count = 0;
        rate = 0.0D;
        total = 0.0D;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getCount() {
        return count;
    }

    public double getTotal() {
        return total;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    /**
     * message starts as null and responseCode as 0 until their setters run.
     */
    private String message; public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    private int responseCode; public int getResponseCode() { return responseCode; }
    public void setResponseCode(int responseCode) { this.responseCode = responseCode; }
    private double cashbackAmountInPoints; public double getCashbackAmountInPoints() { return cashbackAmountInPoints; }
    public void setCashbackAmountInPoints(double cashbackAmountInPoints) { this.cashbackAmountInPoints = cashbackAmountInPoints; }
    private double surpriseAmountInPoints; public double getSurpriseAmountInPoints() { return surpriseAmountInPoints; }
    public void setSurpriseAmountInPoints(double surpriseAmountInPoints) { this.surpriseAmountInPoints = surpriseAmountInPoints; }

    /**
     * errorType has only this getter and no setter here, so within this class it keeps its default
     * of 0.
     */
    private int errorType; public int getErrorType() { return errorType; }
}
