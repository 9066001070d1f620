/*
 * Stands in for the backend's e-channelling endpoints: the active doctors list (GET_DOCTORS), the
 * doctor search by hospital, specialty and name (GET_SEARCH_RESULTS), a doctor's sessions at a
 * hospital (GET_DOCTORS_SESSIONS) and the doctor's rating (GET_DOCTORS_RATING). Doctors, hospitals
 * and sessions live in this object, held by BackendStub.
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
        b.on("GET", AppConstants.GET_DOCTORS_RATING, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            JSONObject d = s.doctor(q(r, "docNo"));
            int rating = d == null || d.getInt("rated") == 0 ? 0 : d.getInt("ratings") / d.getInt("rated");
            return Res.json(StartEndpoints.success(rating));
        });
    }
}
