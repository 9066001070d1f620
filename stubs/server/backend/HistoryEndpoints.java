/*
 * Stands in for the backend's transaction history endpoints: the history categories
 * (GET_HISTORY_CATEGORIES), one page of the user's transactions of a category's type, narrowed
 * by the account number searched for (GET_HISTORY_FOR_CATEGORY_TYPE), one page of a history type
 * (GET_HISTORY_FOR_TYPE; type 2 is every bill, a date narrows it to one day) and a transaction's
 * receipt as a PDF (DOWNLOAD_HISTORY_RECEIPT), all read from the stored state.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import backend.BackendStub.Res;
import backend.BackendStub.User;

public final class HistoryEndpoints {

    /** Records per page of GET_HISTORY_FOR_CATEGORY_TYPE; the screen takes a shorter page as the last. */
    static final int PAGE_SIZE = 10;

    private HistoryEndpoints() {
    }

    public static void register(BackendStub b) {
        b.on("GET", AppConstants.GET_HISTORY_CATEGORIES, r -> {
            if (r.user() == null) return BackendStub.invalidToken(true);
            JSONArray data;
            synchronized (b.historyCategories) {
                data = new JSONArray(b.historyCategories);
            }
            return Res.enc(StartEndpoints.success(data));
        });
        b.on("GET", AppConstants.GET_HISTORY_FOR_CATEGORY_TYPE, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            int type = number(r.query("type"));
            return Res.json(StartEndpoints.success(page(u, number(r.query("page_no")), search(r),
                    t -> type == 0 || t.optInt("transactionType") == type)));
        });
        b.on("GET", AppConstants.GET_HISTORY_FOR_TYPE, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            int type = number(r.query("type"));
            String date = r.query("date") == null ? "" : r.query("date").trim();
            return Res.json(StartEndpoints.success(page(u, number(r.query("page_no")), search(r), t -> {
                int tt = t.optInt("transactionType");
                boolean ofType = type == 0 || tt == type || type == AppConstants.DEFAULT_TRANSACTION_TYPE && isBill(tt);
                return ofType && (date.isEmpty() || day(t.optLong("createdDate")).equals(date));
            })));
        });
        b.on("GET", AppConstants.DOWNLOAD_HISTORY_RECEIPT, r -> {
            User u = r.user();
            if (u == null) return BackendStub.invalidToken(false);
            int id = number(r.query("id"));
            synchronized (u.transactions) {
                for (JSONObject t : u.transactions) {
                    if (t.optInt("id") == id) return new Res(200, "application/pdf", receiptPdf(t));
                }
            }
            return Res.json(404, new JSONObject().put("status", AppConstants.ERROR).put("data", "no transaction " + id));
        });
    }

    /** The given page of the user's transactions that contain the searched number and pass the filter. */
    private static JSONArray page(User u, int page, String search, Predicate<JSONObject> filter) {
        JSONArray data = new JSONArray();
        int matched = 0;
        synchronized (u.transactions) {
            for (JSONObject t : u.transactions) {
                if (!filter.test(t) || !t.optString("mobileOrAccountNumber").contains(search)) continue;
                if (matched++ / PAGE_SIZE == page) data.put(t);
            }
        }
        return data;
    }

    private static String search(BackendStub.Req r) {
        String search = r.query("accountNumber");
        return search == null || search.equals("null") ? "" : search.trim();
    }

    /** The utility bill types (electricity to dish TV, and the telephone and broadband bills). */
    private static boolean isBill(int type) {
        return type >= AppConstants.TRANSACTION_TYPE_ELECTRICITY && type <= AppConstants.TRANSACTION_TYPE_DISH_TV
                || type == 70 || type == 72;
    }

    /** The day a transaction was made, as the history's date filter writes it. */
    private static String day(long time) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(new Date(time));
    }

    /** A one-page PDF receipt: number, date, account, amount, fee and total of the transaction. */
    static String receiptPdf(JSONObject t) {
        double amount = Math.abs(t.optLong("amountInPoints", t.optLong("reloadOrUtilityPaymentAmountInPoints"))) / 100.0;
        double fee = Math.abs(t.optLong("convenienceFeeAmountInPoints")) / 100.0;
        String[] lines = {"Receipt no. " + t.optInt("id"),
                new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH).format(new Date(t.optLong("createdDate"))),
                "Account: " + t.optString("mobileOrAccountNumber"),
                String.format(Locale.ENGLISH, "Amount: LKR %.2f", amount),
                String.format(Locale.ENGLISH, "Fee: LKR %.2f", fee),
                String.format(Locale.ENGLISH, "Total: LKR %.2f", amount + fee)};
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 20 TL");
        for (String line : lines) text.append(" (").append(line.replaceAll("[()\\\\]", "")).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ENGLISH, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }

    private static int number(String value) {
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }
}
