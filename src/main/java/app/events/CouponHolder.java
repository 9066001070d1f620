/*
 * Names a Coupon built in the constructor from code, discount, limit and expiry strings; getLabel
 * returns the name.
 */
package app.events;

import app.model.Coupon;

public class CouponHolder {
    String name;
    Coupon coupon;
    public CouponHolder(String name,String code, String discount, String limit, String expiry) {
        this.name=name;
        this.coupon=new Coupon(code, discount, limit, expiry);
    }

    public String getLabel() { return name; }
}
