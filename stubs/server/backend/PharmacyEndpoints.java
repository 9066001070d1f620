/*
 * Stands in for the backend's pharmacy endpoints: the cities list (GET_CITIES), the prescription
 * image upload (image/upload) and any uploaded image served back (GET_PROFILE_IMAGE), a patient's medicine search requests (post, list, delete), the
 * pharmacies' answers to them (list, one answer, "got meds"), and the pharmacist's side: the
 * requests sent to their pharmacy (search by code, pages, one request), the answer they send,
 * their pharmacy's details and their online status. A request goes to every pharmacy of its city
 * that is online when it is posted; all of it lives in this object, held by BackendStub.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import app.config.AppConstants;
import backend.BackendStub.Req;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class PharmacyEndpoints {

    static final int PAGE_SIZE = 10;

    /** Cities (Banner JSON: id, name, latitude, longitude, recordStatus, createdDate). */
    public final List<JSONObject> cities = Collections.synchronizedList(new ArrayList<>());
    /** Pharmacies by their pharmacist's user id: id, name, city (city id), address, contactNumber, latitude, longitude, online. */
    public final Map<Long, JSONObject> pharmacies = new ConcurrentHashMap<>();
    /** Search requests, oldest first: id, itemId, userId, code, cityId, question, prescription, createdDate, found, deleted, read. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    /** One pharmacy's copy of a request: id, requestId, pharmacistId, status (MED_REQUEST_STATUS_*), responseCode, comment, createdDate. */
    public final List<JSONObject> answers = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded prescription images by the file name the upload returned. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(5000);
    private final Random random = new Random();

    /** Makes the user a pharmacist of a new pharmacy in the city; the profile's userJobs names it. */
    public JSONObject addPharmacy(User pharmacist, String name, int cityId, String address, String contactNumber,
                                  double latitude, double longitude) throws Exception {
        JSONObject p = new JSONObject().put("id", ids.incrementAndGet()).put("name", name).put("city", cityId)
                .put("address", address).put("contactNumber", contactNumber)
                .put("latitude", latitude).put("longitude", longitude).put("online", false);
        pharmacies.put(pharmacist.id, p);
        setOnline(pharmacist, false);
        return p;
    }

    /** Stores a patient's request and sends it to the city's online pharmacies, as a posted one is. */
    public JSONObject addRequest(User patient, int cityId, String question, String prescription) throws Exception {
        JSONObject q = new JSONObject().put("id", ids.incrementAndGet()).put("itemId", ids.incrementAndGet())
                .put("userId", patient.id).put("code", String.valueOf(100000 + random.nextInt(900000))).put("cityId", cityId)
                .put("question", question).put("prescription", prescription).put("createdDate", System.currentTimeMillis())
                .put("found", 0).put("deleted", false).put("read", false);
        requests.add(q);
        for (Map.Entry<Long, JSONObject> p : pharmacies.entrySet()) {
            if (p.getValue().getInt("city") == cityId && p.getValue().getBoolean("online")) {
                answers.add(new JSONObject().put("id", ids.incrementAndGet()).put("requestId", q.getLong("id"))
                        .put("pharmacistId", p.getKey()).put("status", AppConstants.MED_REQUEST_STATUS_PENDING)
                        .put("responseCode", 0).put("comment", "").put("createdDate", q.getLong("createdDate")));
            }
        }
        return q;
    }

    public void setOnline(User pharmacist, boolean online) throws Exception {
        JSONObject p = pharmacies.get(pharmacist.id);
        p.put("online", online);
        pharmacist.extra.put("userJobs", new JSONArray().put(new JSONObject()
                .put("profileJob", new JSONObject().put("id", p.getLong("id")))
                .put("additionalDataField1", p.getString("name")).put("online", online)));
    }

    public static void register(BackendStub b) {
        PharmacyEndpoints s = b.pharmacy;
        b.on("GET", AppConstants.GET_CITIES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            String name = r.query("name") == null ? "" : r.query("name").trim().toLowerCase();
            JSONArray data = new JSONArray();
            for (JSONObject c : copy(s.cities)) {
                if (c.getString("name").toLowerCase().contains(name)) data.put(c);
            }
            return Res.json(StartEndpoints.success(data));
        });
        b.on("PUT", "/image/upload", r -> {
            if (r.user() == null) return BackendStub.invalidToken(false);
            Object file = r.multipart().get("file");
            if (!(file instanceof byte[]) || ((byte[]) file).length == 0) return error(false, "No file");
            String name = "img_" + s.ids.incrementAndGet() + ".jpg";
            s.images.put(name, (byte[]) file);
            return Res.json(StartEndpoints.success(name));
        });
        // GET_PROFILE_IMAGE: any image uploaded to the stand-in, by the name its upload gave.
        b.on("GET", "/image", r -> {
            String name = String.valueOf(r.query("image_name"));
            for (Map<String, byte[]> store : java.util.Arrays.asList(s.images, b.classifieds.images, b.ewa.images, b.loans.slips)) {
                if (store.containsKey(name)) return Res.image(store.get(name));
            }
            return new Res(404, "text/plain", "no image " + name);
        });
        b.on("POST", AppConstants.GET_ALL_RECENT_SUBMITTED_REQUEST_V2, r -> s.post(r));
        b.on("GET", AppConstants.GET_ALL_RECENT_SUBMITTED_REQUEST_V2, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject q : copy(s.requests)) {
                if (q.getLong("userId") == u.id && !q.optBoolean("deleted")) mine.add(0, q);
            }
            JSONArray data = new JSONArray();
            for (JSONObject q : page(mine, r.query("pageNo"))) {
                int responses = s.answersOf(q.getLong("id"), a -> a.optInt("responseCode") > 0).size();
                data.put(new JSONObject().put("id", q.getLong("itemId")).put("med_search_request_id", q.getLong("id"))
                        .put("request_code", q.getString("code")).put("created_date", q.getLong("createdDate"))
                        .put("no_responses", responses).put("is_read", q.optBoolean("read"))
                        .put("is_image", !q.getString("prescription").isEmpty()));
            }
            return Res.enc(StartEndpoints.success(data));
        });
        b.on("DELETE", AppConstants.POST_DELETE_MEDICINE_REQUEST_V2 + "*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject q = s.request(tail(r, AppConstants.POST_DELETE_MEDICINE_REQUEST_V2));
            if (q == null || q.getLong("userId") != u.id || q.optBoolean("deleted")) return error(true, "Request not found");
            q.put("deleted", true);
            s.close(q);
            return Res.enc(StartEndpoints.success(q.getLong("id")));
        });
        b.on("GET", AppConstants.GET_MEDICINE_REQUEST_FOR_ID_V2 + "*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            long id = tail(r, AppConstants.GET_MEDICINE_REQUEST_FOR_ID_V2);
            JSONArray data = new JSONArray();
            for (JSONObject a : copy(s.answers)) {
                if (a.getLong("pharmacistId") == u.id && (a.getLong("requestId") == id || a.getLong("id") == id)) {
                    data.put(s.pharmacyRequest(a, a.getInt("status")));
                }
            }
            return data.length() == 0 ? error(true, "Request not found") : Res.enc(StartEndpoints.success(data));
        });
        b.on("GET", AppConstants.GET_ALL_MED_SEARCH_REQUEST_V2, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            long itemId = number(r.query("id"));
            JSONObject q = null;
            for (JSONObject each : copy(s.requests)) {
                if (each.getLong("itemId") == itemId && each.getLong("userId") == u.id) q = each;
            }
            if (q == null) return error(true, "Request not found");
            q.put("read", true);
            JSONArray data = new JSONArray();
            for (JSONObject a : page(s.answersOf(q.getLong("id"), a -> a.optInt("responseCode") > 0), r.query("pageNo"))) {
                data.put(s.response(a));
            }
            return Res.enc(StartEndpoints.success(data));
        });
        b.on("POST", AppConstants.GET_ALL_MED_SEARCH_SUBMIT_V2, r -> "1".equals(r.query("user_response")) ? s.found(r) : s.answer(r));
        b.on("GET", AppConstants.GET_MEDICINE_RESPONSE_FOR_ID_V2 + "*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject a = s.answer(tail(r, AppConstants.GET_MEDICINE_RESPONSE_FOR_ID_V2));
            JSONObject q = a == null ? null : s.request(a.getLong("requestId"));
            if (q == null || q.getLong("userId") != u.id || a.getInt("responseCode") == 0) return error(true, "Response not found");
            return Res.enc(StartEndpoints.success(s.response(a)));
        });
        b.on("GET", AppConstants.GET_ALL_PHARMACY_REQUEST_V2, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            if (!s.pharmacies.containsKey(u.id)) return error(true, "No pharmacy registered");
            String search = r.query("search") == null ? "" : r.query("search").trim();
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject a : copy(s.answers)) {
                if (a.getLong("pharmacistId") == u.id && s.request(a.getLong("requestId")).getString("code").startsWith(search)) {
                    mine.add(0, a);
                }
            }
            JSONArray data = new JSONArray();
            for (JSONObject a : page(mine, r.query("pageNo"))) data.put(s.pharmacyRequest(a, a.getInt("status")));
            return Res.enc(StartEndpoints.success(data));
        });
        b.on("GET", AppConstants.GET_PHARMACIST_RESPONSE_V2 + "*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject a = s.answer(tail(r, AppConstants.GET_PHARMACIST_RESPONSE_V2));
            if (a == null || a.getLong("pharmacistId") != u.id) return error(true, "Request not found");
            return Res.enc(StartEndpoints.success(new JSONArray().put(s.pharmacyRequest(a, a.getInt("responseCode")))));
        });
        b.on("GET", AppConstants.GET_USER_PHARMACY_DETAILS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            JSONObject p = s.pharmacies.get(u.id);
            return p == null ? error(false, "No pharmacy registered") : Res.json(StartEndpoints.success(p));
        });
        b.on("POST", AppConstants.POST_PHARMACY_UPDATE_ONLINE_STATUS + "*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            if (!s.pharmacies.containsKey(u.id)) return error(false, "No pharmacy registered");
            s.setOnline(u, Boolean.parseBoolean(r.path.substring(r.path.lastIndexOf('/') + 1)));
            return Res.json(StartEndpoints.success(s.pharmacies.get(u.id)));
        });
    }

    /** FileUploadJob's request: multipart fields, the reply a JSON string inside the encrypted text. */
    private Res post(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        Map<String, Object> in = r.multipart();
        String question = String.valueOf(in.get("req_msg"));
        question = "no_question".equals(question) ? "" : BackendStub.plain(question);
        String file = String.valueOf(in.get("file_name"));
        file = "no_image".equals(file) ? "" : file;
        int cityId = (int) number(String.valueOf(in.get("city_id")));
        JSONObject city = null;
        for (JSONObject c : copy(cities)) {
            if (c.getInt("id") == cityId) city = c;
        }
        if (city == null) return quoted(new JSONObject().put("status", AppConstants.ERROR).put("data", "Invalid city"));
        if (question.trim().isEmpty() && (file.isEmpty() || !images.containsKey(file))) {
            return quoted(new JSONObject().put("status", AppConstants.ERROR).put("data", "Nothing to search for"));
        }
        JSONObject q = addRequest(u, cityId, question, file);
        return quoted(StartEndpoints.success(new JSONObject().put("med_search_request_id", q.getLong("id"))
                .put("request_code", q.getString("code")).put("city", city.getString("name"))));
    }

    /** MedSearchSubmitTask: a pharmacist's answer to a pending request (plain JSON both ways). */
    private Res answer(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(false);
        JSONObject in = r.json();
        JSONObject a = answer(number(in.optString("medSearchRequestPharmacyId")));
        if (a == null || a.getLong("pharmacistId") != u.id) return error(false, "Request not found");
        if (a.getInt("status") != AppConstants.MED_REQUEST_STATUS_PENDING) return error(false, "Request already answered or closed");
        int code = (int) number(in.optString("responseCode"));
        if (code < AppConstants.STATUS_AVAILABLE || code > AppConstants.STATUS_PLEASE_CALL) return error(false, "Invalid response code");
        JSONObject q = request(a.getLong("requestId"));
        JSONArray medicines = in.optJSONArray("medicines");
        if (medicines == null || medicines.length() == 0 || number(medicines.getJSONObject(0).optString("qty")) != q.getLong("itemId")) {
            return error(false, "Unknown medicine");
        }
        a.put("status", AppConstants.MED_REQUEST_STATUS_RESPONDED).put("responseCode", code)
                .put("comment", BackendStub.plain(in.optString("pharmacistComment", "")));
        q.put("read", false);
        return Res.json(StartEndpoints.success(a.getLong("id")));
    }

    /** SearchMedicineJob: the patient got the medicines; the id is the request's or an answer's. */
    private Res found(Req r) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        long id = number(r.query("id"));
        JSONObject q = request(id);
        if (q == null && answer(id) != null) q = request(answer(id).getLong("requestId"));
        if (q == null || q.getLong("userId") != u.id || q.optBoolean("deleted")) return error(true, "Request not found");
        q.put("found", 1);
        close(q);
        return Res.enc(StartEndpoints.success(q.getLong("id")));
    }

    private void close(JSONObject q) throws Exception {
        for (JSONObject a : answersOf(q.getLong("id"), a -> true)) a.put("status", AppConstants.MED_REQUEST_STATUS_CLOSED);
    }

    /** A pharmacy's answer as the patient's screens read it. */
    private JSONObject response(JSONObject a) throws Exception {
        JSONObject q = request(a.getLong("requestId"));
        JSONObject p = pharmacies.get(a.getLong("pharmacistId"));
        return new JSONObject().put("medSearchResponseId", a.getLong("id")).put("status", a.getInt("responseCode"))
                .put("pharmacyName", p.getString("name")).put("address", p.getString("address"))
                .put("contactNumber", p.getString("contactNumber")).put("latitude", p.getDouble("latitude"))
                .put("longitude", p.getDouble("longitude")).put("comment", q.getString("question"))
                .put("pharmacistComment", a.getString("comment"))
                .put("prescriptionUrl", q.getString("prescription").isEmpty() ? "no_image" : q.getString("prescription"));
    }

    /** The pharmacist's view of an answer (MedSearch.PharmacyRequest), with the given status. */
    private JSONObject pharmacyRequest(JSONObject a, int status) throws Exception {
        JSONObject q = request(a.getLong("requestId"));
        JSONObject item = new JSONObject().put("id", q.getLong("itemId")).put("prescriptionImage", q.getString("prescription"))
                .put("userQuestion", q.getString("question")).put("requestStatus", new JSONObject().put("found", q.getInt("found")))
                .put("response", new JSONObject().put("code", Integer.parseInt(q.getString("code"))));
        return new JSONObject().put("id", a.getLong("id")).put("status", status).put("description", a.getString("comment"))
                .put("createdDate", a.getLong("createdDate"))
                .put("searchRequest", new JSONObject().put("id", q.getLong("id")).put("items", new JSONArray().put(item)));
    }

    private JSONObject request(long id) throws Exception {
        for (JSONObject q : copy(requests)) {
            if (q.getLong("id") == id) return q;
        }
        return null;
    }

    private JSONObject answer(long id) throws Exception {
        for (JSONObject a : copy(answers)) {
            if (a.getLong("id") == id) return a;
        }
        return null;
    }

    private List<JSONObject> answersOf(long requestId, Predicate<JSONObject> keep) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : copy(answers)) {
            if (a.getLong("requestId") == requestId && keep.test(a)) out.add(a);
        }
        return out;
    }

    private static List<JSONObject> copy(List<JSONObject> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static List<JSONObject> page(List<JSONObject> all, String pageNo) {
        int from = (int) Math.min(all.size(), Math.max(0, number(pageNo)) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private static long tail(Req r, String prefix) {
        return number(r.path.substring(prefix.length()));
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static Res error(boolean encrypted, String message) throws Exception {
        JSONObject o = new JSONObject().put("status", AppConstants.ERROR).put("data", message);
        return encrypted ? Res.enc(o) : Res.json(o);
    }

    /** The reply as the server sends it to FileUploadJob: the JSON text as a JSON string, encrypted. */
    private static Res quoted(JSONObject o) {
        return new Res(200, "text/plain", BackendStub.encrypt(JSONObject.quote(o.toString())));
    }
}
