package models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A page of medicine search requests that pharmacies answered, as the pharmacy request search
 * job reads it with Gson: each request carries the pharmacy's answer (status, description) and
 * the user's search request with its items.
 */
public class MedSearch implements Serializable {
    /** The reply's "data" array, which the job also checks for. */
    @SerializedName("data")
    private List<PharmacyRequest> requests;

    public List<PharmacyRequest> getRequests() {
        return requests;
    }

    /** One pharmacy's answer to a search request. */
    public static class PharmacyRequest implements Serializable {
        private int id;
        private int status;
        private String description;
        private long createdDate;
        private SearchRequest searchRequest;

        public int getId() {
            return id;
        }

        public int getStatus() {
            return status;
        }

        public String getDescription() {
            return description;
        }

        public long getCreatedDate() {
            return createdDate;
        }

        public SearchRequest getSearchRequest() {
            return searchRequest;
        }
    }

    /** The user's search request and the medicines it asks for. */
    public static class SearchRequest implements Serializable {
        private int id;
        private List<RequestItem> items;

        public int getId() {
            return id;
        }

        public List<RequestItem> getItems() {
            return items;
        }

        /** True when the first item came with a prescription image. */
        public boolean hasImage() {
            return items != null && !items.isEmpty() && items.get(0).getPrescriptionImage() != null
                    && !items.get(0).getPrescriptionImage().isEmpty();
        }
    }

    /** One medicine asked for: the prescription image or the user's question, and its answer. */
    public static class RequestItem implements Serializable {
        private int id;
        private String prescriptionImage;
        private String userQuestion;
        private RequestStatus requestStatus;
        private Response response;

        public int getId() {
            return id;
        }

        public String getPrescriptionImage() {
            return prescriptionImage;
        }

        public String getUserQuestion() {
            return userQuestion;
        }

        public RequestStatus getRequestStatus() {
            return requestStatus;
        }

        public Response getResponse() {
            return response;
        }
    }

    /** Whether the medicine was found (1) or not. */
    public static class RequestStatus implements Serializable {
        private int found;

        public int getFound() {
            return found;
        }
    }

    /** The pharmacy's response code for an item. */
    public static class Response implements Serializable {
        private Integer code;

        public Integer getCode() {
            return code;
        }
    }
}
