/*
 * Stands in for the backend's earned wage access (EWA) endpoints: a company's details by its id
 * (GET_EWA_COMPANY_DETAILS), the employee's selfie upload (GET_EWA_UPLOAD_IMAGE) and the
 * registration with a company (POST_EWA_REGISTRATION), kept as a pending registration for the
 * company's employer; an approved employee's month (GET_EWA_CURRENT_MONTH_STATS: the month's pay,
 * its eligible share, eligiblePct of monthlyPayAmount, as earned, less what was withdrawn), the
 * withdrawal fee (the stand-in's setting ewa_withdraw_fee, flat) and the early pay itself
 * (POST_EWA_WITHDRAW); the employer's side: the pending registrations of the company whose
 * "employer" (a mobile number) is the signed-in user, 10 a page, their approval with the eligible
 * percentage and monthly pay, and their rejection with one of the reasons (rejectReasons, 10 a page);
 * a registered employee's deactivation with one of the deactivateReasons and activation again, both
 * by the employee's user id; the employee's own details and early pay history, and the employer's
 * view of an employee's history by username (10 a page, newest first). All of it lives in this
 * object, held by BackendStub.
 */
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.config.AppConstants;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class EwaEndpoints {

    /** Companies by id: id, name, emailDomain, logoImage, employer (the employer's mobile number). */
    public final Map<Long, JSONObject> companies = new ConcurrentHashMap<>();
    /** Registrations, oldest first: id, username, fullName, empId, nic, bankId, bankName, accountNumber, ewaCompanyId, selfieImage, email, status. */
    public final List<JSONObject> employees = Collections.synchronizedList(new ArrayList<>());
    /** The reasons an employer may reject a registration with: reason, flagged. */
    public final List<JSONObject> rejectReasons = Collections.synchronizedList(new ArrayList<>());
    /** The reasons an employer may deactivate an employee with: reason, flagged. */
    public final List<JSONObject> deactivateReasons = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded selfies by the name the upload returned. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    static Res ok(Object data) throws Exception {
        return Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", data));
    }

    static Res failed(String message) throws Exception {
        return Res.enc(new JSONObject().put("status", AppConstants.FAILED).put("data", message));
    }

    /** The user's latest registration, or null. */
    public JSONObject employee(String username) {
        synchronized (employees) {
            for (int i = employees.size() - 1; i >= 0; i--) {
                if (employees.get(i).optString("username").equals(username)) return employees.get(i);
            }
        }
        return null;
    }

    /** The company of the user's approved registration, or 0: the profile's ewaCompanyId. */
    public long companyId(String username) {
        JSONObject employee = employee(username);
        return employee != null && "APPROVED".equals(employee.optString("status")) ? employee.optLong("ewaCompanyId") : 0;
    }

    /** The employee's month: the pay, the eligible share earned, what was withdrawn, the account and company. */
    public JSONObject stats(JSONObject employee) throws Exception {
        double pay = employee.optDouble("monthlyPayAmount", 0);
        return new JSONObject().put("totalForMonth", pay)
                .put("totalEarned", pay * employee.optDouble("eligiblePct", 0) / 100)
                .put("totalWithdrawn", employee.optDouble("totalWithdrawn", 0))
                .put("accountNumber", employee.optString("accountNumber")).put("bankName", employee.optString("bankName"))
                .put("company", companies.get(employee.getLong("ewaCompanyId")));
    }

    /** A registration as EmployeeInfo reads it. */
    JSONObject info(JSONObject employee, BackendStub b) throws Exception {
        JSONObject out = new JSONObject(employee.toString()).put("recordStatus", "PENDING".equals(employee.optString("status")) ? 0 : "APPROVED".equals(employee.optString("status")) ? 2 : 1)
                .put("monthlySalary", employee.optDouble("monthlyPayAmount", 0))
                .put("eligibleAmount", stats(employee).getDouble("totalEarned"))
                .put("ewaCompany", companies.get(employee.getLong("ewaCompanyId")));
        User u = b.users.get(employee.optString("username"));
        out.put("user", new JSONObject().put("id", u == null ? 0 : u.id).put("username", employee.optString("username")));
        synchronized (b.transferBanks) {
            for (JSONObject bank : b.transferBanks) if (bank.optString("id").equals(employee.optString("bankId"))) out.put("bank", bank);
        }
        return out;
    }

    /** The employer's employee of this id, or null. */
    JSONObject ofEmployer(User employer, long id) {
        synchronized (employees) {
            for (JSONObject employee : employees) {
                JSONObject company = companies.get(employee.optLong("ewaCompanyId"));
                if (employee.optLong("id") == id && company != null && employer.mobile.equals(company.optString("employer"))) return employee;
            }
        }
        return null;
    }

    /** A page (pageNo, 10 a page) of the employer's pending, or else registered (approved or deactivated), employees. */
    Res page(BackendStub b, BackendStub.Req r, boolean pending) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        int page = Integer.parseInt(r.query("pageNo") == null ? "0" : r.query("pageNo"));
        org.json.JSONArray list = new org.json.JSONArray();
        int index = 0;
        synchronized (employees) {
            for (JSONObject employee : employees) {
                String status = employee.optString("status");
                if (pending != "PENDING".equals(status) || "REJECTED".equals(status) || ofEmployer(u, employee.getLong("id")) == null) continue;
                if (index++ / 10 == page) list.put(info(employee, b));
            }
        }
        return ok(list);
    }

    /** A page (pageNo, 10 a page) of the list, as the jobs read it. */
    static Res page(BackendStub.Req r, List<JSONObject> all) throws Exception {
        int page = Integer.parseInt(r.query("pageNo") == null ? "0" : r.query("pageNo"));
        org.json.JSONArray list = new org.json.JSONArray();
        synchronized (all) {
            for (int i = page * 10; i < Math.min(all.size(), page * 10 + 10); i++) list.put(all.get(i));
        }
        return ok(list);
    }

    /** The employee's early pays, newest first, with the status EwaHistoryItem reads. */
    static List<JSONObject> withdrawals(JSONObject employee) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        org.json.JSONArray list = employee == null ? null : employee.optJSONArray("withdrawals");
        for (int i = list == null ? -1 : list.length() - 1; i >= 0; i--) out.add(list.getJSONObject(i).put("status", "PAID"));
        return out;
    }

    /** The employer's registered employee whose user has this id, or null. */
    JSONObject ofEmployerByUser(BackendStub b, User employer, long userId) {
        for (User u : b.users.values()) {
            JSONObject employee = u.id == userId ? employee(u.mobile) : null;
            if (employee != null && ofEmployer(employer, employee.optLong("id")) != null) return employee;
        }
        return null;
    }

    /** Sets a registered employee's status (APPROVED or DEACTIVATED) from the one expected. */
    Res setStatus(BackendStub b, BackendStub.Req r, String from, String to) throws Exception {
        User u = r.user();
        if (u == null) return BackendStub.invalidToken(true);
        JSONObject req = r.json();
        JSONObject employee = ofEmployerByUser(b, u, req.optLong("id"));
        if (employee == null || !from.equals(employee.optString("status"))) return failed("No such employee to " + (to.equals("APPROVED") ? "activate" : "deactivate"));
        if (req.has("comment") && req.optString("comment").isEmpty()) return failed("Select a reason");
        employee.put("status", to).put("comment", req.optString("comment", employee.optString("comment")));
        return ok("");
    }

    public static void register(BackendStub b) {
        EwaEndpoints e = b.ewa;
        b.on("GET", AppConstants.GET_EWA_COMPANY_DETAILS.replace("{id}", "*"), r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            String id = r.path.substring(r.path.lastIndexOf('/') + 1);
            JSONObject company = id.matches("\\d+") ? e.companies.get(Long.parseLong(id)) : null;
            return company == null ? failed("Unknown company") : ok(company);
        });
        b.on("POST", AppConstants.GET_EWA_UPLOAD_IMAGE, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            Object file = r.multipart().get("file");
            if (!(file instanceof byte[]) || ((byte[]) file).length == 0) {
                return Res.json(new JSONObject().put("status", AppConstants.FAILED));
            }
            String name = u.mobile + "-ewa-" + e.ids.incrementAndGet() + ".jpg";
            e.images.put(name, (byte[]) file);
            return Res.json(new JSONObject().put("status", AppConstants.SUCCESS).put("data", name));
        });
        b.on("POST", AppConstants.POST_EWA_REGISTRATION, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject req = r.json();
            JSONObject company = e.companies.get(req.optLong("ewaCompanyId"));
            if (company == null) return failed("Unknown company");
            if (!e.images.containsKey(req.optString("selfieImage"))) return failed("Upload your selfie");
            JSONObject bank = null;
            synchronized (b.transferBanks) {
                for (JSONObject candidate : b.transferBanks) if (candidate.optString("id").equals(req.optString("bankId"))) bank = candidate;
            }
            if (bank == null) return failed("Unknown bank");
            JSONObject previous = e.employee(u.mobile);
            if (previous != null && !"REJECTED".equals(previous.optString("status"))) {
                return failed("You have already registered with " + e.companies.get(previous.getLong("ewaCompanyId")).optString("name"));
            }
            JSONObject employee = new JSONObject(req.toString()).put("id", e.ids.incrementAndGet())
                    .put("username", u.mobile).put("bankName", bank.optString("bankName"))
                    .put("status", "PENDING").put("createdDate", System.currentTimeMillis());
            e.employees.add(employee);
            return ok(employee.getLong("id"));
        });
        b.on("GET", AppConstants.GET_EWA_CURRENT_MONTH_STATS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject employee = e.employee(u.mobile);
            if (employee == null || !"APPROVED".equals(employee.optString("status"))) return failed("You are not an active employee");
            return ok(e.stats(employee));
        });
        b.on("GET", AppConstants.GET_EWA_FEE, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            Double.parseDouble(r.query("amount"));
            return ok(b.settingInt("ewa_withdraw_fee", 0));
        });
        b.on("POST", AppConstants.POST_EWA_WITHDRAW, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject req = r.json();
            JSONObject employee = e.employee(u.mobile);
            if (employee == null || !"APPROVED".equals(employee.optString("status"))) return failed("You are not an active employee");
            if (!BackendStub.passwordOk(u, req.optString("userEnteredPassword"))) return failed("Incorrect password");
            double amount = req.getDouble("amount"), fee = b.settingInt("ewa_withdraw_fee", 0);
            synchronized (employee) {
                JSONObject stats = e.stats(employee);
                if (amount < b.settingInt("ewa_min_amount", 0)) return failed("The amount is below the minimum");
                if (amount > stats.getDouble("totalEarned") - stats.getDouble("totalWithdrawn")) return failed("The amount is more than you have earned");
                employee.put("totalWithdrawn", employee.optDouble("totalWithdrawn", 0) + amount);
                employee.append("withdrawals", new JSONObject().put("amount", amount).put("fee", fee)
                        .put("accountNumber", employee.optString("accountNumber")).put("createdDate", System.currentTimeMillis()));
            }
            return ok("");
        });
        b.on("GET", AppConstants.GET_EWA_EMPLOYEE_PENDING_REGISTRATIONS, r -> e.page(b, r, true));
        b.on("GET", AppConstants.GET_EWA_EMPLOYEE_REGISTERED_USERS, r -> e.page(b, r, false));
        b.on("POST", AppConstants.POST_EWA_APPROVE_REGISTRATION_REQUEST, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject req = r.json();
            JSONObject employee = e.ofEmployer(u, req.optLong("id"));
            if (employee == null || !"PENDING".equals(employee.optString("status"))) return failed("No such registration request");
            double pct = Double.parseDouble(req.optString("eligiblePct", "0")), pay = Double.parseDouble(req.optString("monthlyPayAmount", "0"));
            if (pct <= 0 || pct > 100 || pay <= 0) return failed("Enter the eligible percentage and the monthly pay");
            employee.put("eligiblePct", pct).put("monthlyPayAmount", pay).put("status", "APPROVED");
            return ok("");
        });
        b.on("GET", AppConstants.GET_EWA_REJECT_REASONS, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            int page = Integer.parseInt(r.query("pageNo") == null ? "0" : r.query("pageNo"));
            org.json.JSONArray list = new org.json.JSONArray();
            synchronized (e.rejectReasons) {
                for (int i = page * 10; i < Math.min(e.rejectReasons.size(), page * 10 + 10); i++) list.put(e.rejectReasons.get(i));
            }
            return ok(list);
        });
        b.on("POST", AppConstants.POST_EWA_REJECT_REGISTRATION_REQUEST, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject req = r.json();
            JSONObject employee = e.ofEmployer(u, req.optLong("id"));
            if (employee == null || !"PENDING".equals(employee.optString("status"))) return failed("No such registration request");
            employee.put("status", "REJECTED").put("comment", req.optString("comment"));
            return ok("");
        });
        b.on("GET", AppConstants.GET_EWA_DEACTIVATE_REASONS, r -> r.user() == null ? BackendStub.invalidToken(true) : page(r, e.deactivateReasons));
        b.on("POST", AppConstants.POST_EWA_EMPLOYEE_DEACTIVATE, r -> e.setStatus(b, r, "APPROVED", "DEACTIVATED"));
        b.on("POST", AppConstants.POST_EWA_EMPLOYEE_ACTIVATE, r -> e.setStatus(b, r, "DEACTIVATED", "APPROVED"));
        b.on("GET", AppConstants.GET_EWA_USER_DETAILS, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            JSONObject employee = e.employee(u.mobile);
            return employee == null ? failed("You are not registered") : ok(e.info(employee, b));
        });
        b.on("GET", AppConstants.GET_EWA_EMPLOYEE_HISTORY, r -> {
            User u = r.user();
            return u == null ? BackendStub.invalidToken(true) : page(r, withdrawals(e.employee(u.mobile)));
        });
        b.on("GET", AppConstants.GET_EWA_EMPLOYEE_HISTORY_FOR_USERNAME.substring(0, AppConstants.GET_EWA_EMPLOYEE_HISTORY_FOR_USERNAME.indexOf('{')) + "*", r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(true);
            String[] parts = r.path.split("/");
            JSONObject employee = e.employee(parts[parts.length - 2]);
            if (!r.path.endsWith("/history") || employee == null || e.ofEmployer(u, employee.getLong("id")) == null) return failed("Unknown employee");
            return page(r, withdrawals(employee));
        });
    }
}
