/*
 * Keeps a name and a Coupon, building the Coupon in the constructor from code, discount, max-uses
 * and expiry strings.
 */
package app.events;

import app.model.Coupon;

public class CouponEntryB {
    String name;
    Coupon coupon;
    public CouponEntryB(String name, String code, String discount, String maxUses, String expiry) {
        this.name=name;
        this.coupon=new Coupon( code,  discount,  maxUses,  expiry);
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public String getName() {
        return name;
    }
}
