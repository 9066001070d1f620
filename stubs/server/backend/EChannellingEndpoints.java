/*
 * Stands in for the backend's e-channelling endpoints: the active doctors list (GET_DOCTORS), the
 * doctor search by hospital, specialty and name (GET_SEARCH_RESULTS), a doctor's sessions at a
 * hospital (GET_DOCTORS_SESSIONS), the doctor's rating (GET_DOCTORS_RATING), a booking of a session
 * (POST_CREATE_BOOKING) and its payment (POST_CONFIRM_AND_PAY, recorded with recordPayment); the
 * specialties and hospitals (from the doctors and sessions held), the user's paid appointments
 * (GET_APPOINTMENTS: upcoming until the session starts, then completed), the doctors to channel
 * again (GET_APPOINTMENTS_RECHANNEL) and an appointment's rating (GET_APPOINTMENT_RATE).
 * Doctors, sessions and bookings live in this object, held by BackendStub.
 */
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import app.config.AppConstants;
import backend.BackendStub.Res;

public final class EChannellingEndpoints {

    /** Doctors: docNo, docTitle, docFName, docLName, specId, specName, notes, ratings (sum), rated (count). */
    public final List<JSONObject> doctors = Collections.synchronizedList(new ArrayList<>());
    /** Sessions: id, docNo, hosId, hosName, hosTown, appDate (dd-MM-yyyy), appDay, startTime (HH:mm), docFee, hosFee, capacity, booked. */
    public final List<JSONObject> sessions = Collections.synchronizedList(new ArrayList<>());
    /** Bookings: id, refNo, userId, sessionId, appointmentNo, title, patientName, teleNo, nid, email, amount, paid, rating. */
    public final List<JSONObject> bookings = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong ids = new AtomicLong(7000);

    public JSONObject addDoctor(String title, String firstName, String lastName, String specId, String specName) throws Exception {
        JSONObject d = new JSONObject().put("docNo", String.valueOf(ids.incrementAndGet())).put("docTitle", title)
                .put("docFName", firstName).put("docLName", lastName).put("specId", specId).put("specName", specName)
                .put("ratings", 0).put("rated", 0);
        doctors.add(d);
        return d;
    }

    public JSONObject addSession(JSONObject doctor, String hosId, String hosName, String hosTown, String appDate,
                                 String appDay, String startTime, double docFee, double hosFee, int capacity) throws Exception {
        JSONObject s = new JSONObject().put("id", ids.incrementAndGet()).put("docNo", doctor.getString("docNo"))
                .put("hosId", hosId).put("hosName", hosName).put("hosTown", hosTown).put("appDate", appDate)
                .put("appDay", appDay).put("startTime", startTime).put("docFee", docFee).put("hosFee", hosFee).put("capacity", capacity).put("booked", 0);
        sessions.add(s);
        return s;
    }

    private JSONObject doctor(String docNo) {
        for (JSONObject d : copy(doctors)) if (d.optString("docNo").equals(docNo)) return d;
        return null;
    }

    private JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : copy(list)) if (o.optString(key).equals(value)) return o;
        return null;
    }

    /** The session the booking names (doctor, hospital and the date, which the app sends as startTime). */
    private Res book(BackendStub.Req r) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        JSONObject body = r.json();
        String docNo = BackendStub.plain(body.optString("docId")), hosId = BackendStub.plain(body.optString("hosId"));
        String date = BackendStub.plain(body.optString("startTime"));
        JSONObject session = null;
        for (JSONObject x : copy(sessions)) {
            if (x.getString("docNo").equals(docNo) && x.getString("hosId").equals(hosId) && x.getString("appDate").equals(date)) session = x;
        }
        if (session == null) return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", "No such session"));
        JSONObject booking;
        synchronized (session) {
            if (session.getInt("booked") >= session.getInt("capacity")) {
                return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", "This session is full"));
            }
            session.put("booked", session.getInt("booked") + 1);
            double amount = session.getDouble("docFee") + session.getDouble("hosFee");
            long no = ids.incrementAndGet();
            booking = new JSONObject().put("id", no).put("refNo", "ECH" + no).put("userId", u.id)
                    .put("sessionId", session.getLong("id")).put("appointmentNo", session.getInt("booked")).put("amount", amount)
                    .put("paid", false);
            for (String k : new String[]{"title", "patientName", "teleNo", "nid", "email"}) {
                booking.put(k, BackendStub.plain(body.optString(k)));
            }
        }
        bookings.add(booking);
        return Res.json(StartEndpoints.success(new JSONObject().put("refNo", booking.getString("refNo"))
                .put("appointmentNo", booking.getInt("appointmentNo")).put("patientNo", String.valueOf(booking.getInt("appointmentNo")))
                .put("patient", new JSONObject().put("patientFullName", booking.getString("title") + " " + booking.getString("patientName")))
                .put("sessionDetails", new JSONObject().put("amount", booking.getDouble("amount")).put("theDate", session.getString("appDate"))
                        .put("startTime", session.getString("startTime").replace(":", "")))));
    }

    /** Pays a booking: method 4 in-app credit, 8/9 refunded money, 2 loyalty points, 5 a bank account, else a card. */
    private Res pay(BackendStub b, BackendStub.Req r) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        JSONObject body = r.json();
        JSONObject booking = find(bookings, "refNo", BackendStub.plain(body.optString("refNo")));
        if (booking == null || booking.getLong("userId") != u.id || booking.getBoolean("paid")) {
            return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", new JSONObject().put("message", "Unknown booking")));
        }
        if (!BackendStub.passwordOk(u, BackendStub.plain(body.optString("userEnteredPassword")))) {
            return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", new JSONObject().put("message", "Invalid password")));
        }
        int method = Integer.parseInt(body.optString("paymentMethod", "1").trim());
        String source = method == 4 ? "inAppCredits" : method == 2 ? "loyaltyPoints" : method == 8 ? "refundedMoney" : method == 9 ? "refundedMoneyJp" : null;
        if (method == 1 && CheckoutEndpoints.find(u.cards, BackendStub.plain(body.optString("cardId"))) == null) {
            return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", new JSONObject().put("message", "Unknown card")));
        }
        double points = Math.round(booking.getDouble("amount") * 100);
        double fee = Math.max(0, Math.round(body.optDouble("displayAmount", 0) * 100) - points);
        JSONObject record = b.recordPayment(u, source, Integer.parseInt(AppConstants.PRODUCT_TYPE_ECHANNELLING), method,
                booking.getString("refNo"), points, fee);
        if (record == null) {
            return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", new JSONObject().put("message", "Insufficient balance")));
        }
        booking.put("paid", true);
        return Res.json(StartEndpoints.success(record.getString("reference")));
    }

    /** The user's paid appointments, newest first, a page of ten: status 1 before the session starts, else 2. */
    private Res appointments(BackendStub.Req r) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject b : copy(bookings)) if (b.getLong("userId") == u.id && b.getBoolean("paid")) mine.add(0, b);
        int page = Integer.parseInt(q(r, "page").isEmpty() ? "0" : q(r, "page"));
        org.json.JSONArray data = new org.json.JSONArray();
        for (JSONObject b : mine.subList(Math.min(mine.size(), page * 10), Math.min(mine.size(), page * 10 + 10))) {
            JSONObject session = find(sessions, "id", b.getString("sessionId")), d = doctor(session.getString("docNo"));
            long date = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm", java.util.Locale.ENGLISH)
                    .parse(session.getString("appDate") + " " + session.getString("startTime")).getTime();
            data.put(new JSONObject().put("id", b.getLong("id")).put("status", date > System.currentTimeMillis() ? 1 : 2)
                    .put("ratedByUser", b.has("rating")).put("eChannellingAppointment", new JSONObject().put("id", b.getLong("id"))
                            .put("doctorName", d.getString("docTitle") + " " + d.getString("docFName") + " " + d.getString("docLName"))
                            .put("hospitalName", session.getString("hosName")).put("appointmentDate", date)
                            .put("amountInPoints", String.valueOf(Math.round(b.getDouble("amount") * 100)))
                            .put("patientTitle", b.getString("title")).put("patientName", b.getString("patientName"))
                            .put("telephoneNo", b.getString("teleNo")).put("patientNo", String.valueOf(b.getInt("appointmentNo")))));
        }
        return Res.json(StartEndpoints.success(data));
    }

    /** The doctors of the user's paid appointments, once each, with the hospitals where they hold sessions. */
    private Res rechannel(BackendStub.Req r) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        List<String> docNos = new ArrayList<>();
        for (JSONObject b : copy(bookings)) {
            String docNo = find(sessions, "id", b.getString("sessionId")).getString("docNo");
            if (b.getLong("userId") == u.id && b.getBoolean("paid") && !docNos.contains(docNo)) docNos.add(docNo);
        }
        int page = Integer.parseInt(q(r, "page").isEmpty() ? "0" : q(r, "page"));
        org.json.JSONArray data = new org.json.JSONArray();
        for (String docNo : docNos.subList(Math.min(docNos.size(), page * 10), Math.min(docNos.size(), page * 10 + 10))) {
            JSONObject d = doctor(docNo);
            org.json.JSONArray hospitals = new org.json.JSONArray();
            List<String> seen = new ArrayList<>();
            for (JSONObject x : copy(sessions)) {
                if (x.getString("docNo").equals(docNo) && !seen.contains(x.getString("hosId")) && seen.add(x.getString("hosId"))) {
                    hospitals.put(new JSONObject().put("hospitalId", x.getString("hosId")).put("hospitalName", x.getString("hosName")));
                }
            }
            data.put(new JSONObject().put("doctorName", d.getString("docTitle") + " " + d.getString("docFName") + " " + d.getString("docLName"))
                    .put("doctorId", docNo).put("specId", d.getString("specId")).put("specName", d.getString("specName"))
                    .put("hospitalList", hospitals));
        }
        return Res.json(StartEndpoints.success(data));
    }

    /** Rates a completed appointment of the user once; the stars count towards the doctor's rating. */
    private Res rate(BackendStub.Req r) throws Exception {
        BackendStub.User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        JSONObject body = r.json();
        JSONObject b = find(bookings, "id", body.optString("id"));
        if (b == null || b.getLong("userId") != u.id || !b.getBoolean("paid") || b.has("rating")) {
            return Res.json(new JSONObject().put("status", AppConstants.ERROR).put("data", "Unknown appointment"));
        }
        int stars = Integer.parseInt(body.getString("rating"));
        b.put("rating", stars).put("comment", body.optString("comment")).put("doctorThumbsUp", body.optInt("doctorThumbsUp"))
                .put("hospitalThumbsUp", body.optInt("hospitalThumbsUp"));
        JSONObject d = doctor(find(sessions, "id", b.getString("sessionId")).getString("docNo"));
        synchronized (d) {
            d.put("ratings", d.getInt("ratings") + stars).put("rated", d.getInt("rated") + 1);
        }
        return Res.json(StartEndpoints.success("Thank you for your rating"));
    }

    /** Each distinct id and name the given fields hold in the list, as {id: name}. */
    private static JSONObject names(List<JSONObject> list, String id, String name) throws Exception {
        JSONObject data = new JSONObject();
        for (JSONObject o : copy(list)) data.put(o.getString(id), o.getString(name));
        return data;
    }

    private static List<JSONObject> copy(List<JSONObject> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static String q(BackendStub.Req r, String name) {
        return r.query(name) == null ? "" : r.query(name).trim();
    }

    public static void register(BackendStub b) {
        EChannellingEndpoints s = b.echannelling;
        b.on("GET", AppConstants.GET_DOCTORS, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            return Res.json(StartEndpoints.success(new org.json.JSONArray(copy(s.doctors))));
        });
        b.on("GET", AppConstants.GET_SEARCH_RESULTS, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            String hosId = q(r, "hosId"), specId = q(r, "specId"), date = q(r, "date"), name = q(r, "name").toLowerCase();
            JSONObject data = new JSONObject();
            for (JSONObject session : copy(s.sessions)) {
                JSONObject d = s.doctor(session.getString("docNo"));
                String docName = d.getString("docFName") + " " + d.getString("docLName");
                if ((!hosId.isEmpty() && !hosId.equals(session.getString("hosId")))
                        || (!specId.isEmpty() && !specId.equals(d.getString("specId")))
                        || (!date.isEmpty() && !date.equals(session.getString("appDate")))
                        || !docName.toLowerCase().contains(name)) continue;
                data.put(String.valueOf(session.getLong("id")), new JSONObject().put("AppDate", session.getString("appDate"))
                        .put("AppDay", session.getString("appDay")).put("HosName", session.getString("hosName"))
                        .put("HosCode", session.getString("hosId")).put("SpecializationId", d.getString("specId"))
                        .put("HosTown", session.getString("hosTown")).put("DocName", d.getString("docTitle") + " " + docName)
                        .put("DoctorNo", d.getString("docNo")).put("SpecName", d.getString("specName"))
                        .put("DoctorNotes", d.opt("notes")));
            }
            return Res.json(StartEndpoints.success(data));
        });
        b.on("GET", AppConstants.GET_DOCTORS_SESSIONS, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            String docNo = q(r, "docNo"), hosId = q(r, "hosId");
            JSONObject data = new JSONObject();
            for (JSONObject session : copy(s.sessions)) {
                if (!docNo.equals(session.getString("docNo")) || (!hosId.isEmpty() && !hosId.equals(session.getString("hosId")))) continue;
                double docFee = session.getDouble("docFee"), hosFee = session.getDouble("hosFee");
                data.put(String.valueOf(session.getLong("id")), new JSONObject().put("appDate", session.getString("appDate"))
                        .put("hosId", session.getString("hosId")).put("specID", s.doctor(docNo).getString("specId"))
                        .put("docNo", docNo).put("docFee", docFee).put("hosFee", hosFee).put("amount", docFee + hosFee)
                        .put("startTime", session.getString("startTime")).put("hosName", session.getString("hosName"))
                        .put("appDay", session.getString("appDay")).put("remarks", session.getInt("booked") < session.getInt("capacity") ? "AVAILABLE" : "FULL")
                        .put("activePatient", session.getInt("booked")).put("nextNo", session.getInt("booked") + 1));
            }
            return Res.json(StartEndpoints.success(data));
        });
        b.on("POST", AppConstants.POST_CREATE_BOOKING, s::book);
        b.on("POST", AppConstants.POST_CONFIRM_AND_PAY, r -> s.pay(b, r));
        b.on("GET", AppConstants.GET_SPECIALIZATIONS, r -> r.user() == null ? BackendStub.invalidToken(false)
                : Res.json(StartEndpoints.success(names(s.doctors, "specId", "specName"))));
        b.on("GET", AppConstants.GET_HOSPITALS, r -> r.user() == null ? BackendStub.invalidToken(false)
                : Res.json(StartEndpoints.success(names(s.sessions, "hosId", "hosName"))));
        b.on("GET", AppConstants.GET_APPOINTMENTS, s::appointments);
        b.on("GET", AppConstants.GET_APPOINTMENTS_RECHANNEL, s::rechannel);
        b.on("POST", AppConstants.GET_APPOINTMENT_RATE, s::rate);
        b.on("GET", AppConstants.GET_DOCTORS_RATING, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            JSONObject d = s.doctor(q(r, "docNo"));
            int rating = d == null || d.getInt("rated") == 0 ? 0 : d.getInt("ratings") / d.getInt("rated");
            return Res.json(StartEndpoints.success(rating));
        });
    }
}
