/*
 * Models one classified listing read from a JSON object: common data such as id, dates, title,
 * contact, views and status, a nested Category, a list of image strings, and groups of fields for
 * mobiles, vehicles, books, baby products, land, houses, electric items, jobs and export items. A
 * caller builds an instance with its defaults and calls fromJson, which copies present, non-null
 * keys into the fields and returns the same object. The getters then read those fields back. The
 * nested category is built by Category's own fromJson, and the image list is created with the
 * instance and handed out directly by getImages.
 */
package app.model2;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Classified implements Serializable {
    private static final String TAG = Classified.class.getSimpleName();

    private long id = 0;
    /**
     * This stays null unless the JSON carries a non-null classifiedCategory object, so callers of
     * getClassifiedCategory must handle null.
     */
    private Category classifiedCategory = null;
    /**
     * Both dates hold whatever long value the JSON gives, and no unit conversion happens here.
     */
    private long createdDate = 0;
    private long expiryDate = 0;
    private String title = "";
    private String description = "";
    private String contact = "";
    /**
     * These integer codes are stored as received, and no range is checked.
     */
    private int recordStatus = 0;
    private int views = 0;
    /**
     * Only mobilePrice is numeric; model, OS, RAM, storage and condition are strings, so a value
     * such as "4GB" passes through unchanged.
     */
    private double mobilePrice = 0;
    private String mobileModel = "";
    private String mobileOs = "";
    private String mobileRam = "";
    private String mobileStorage = "";
    private String mobileCondition = "";
    /**
     * Both flags come straight from the JSON, and nothing here derives expired from expiryDate.
     */
    private boolean expired = false;
    private boolean showExtendOption = false;
    /**
     * Vehicle attributes, including year, mileage and engine capacity, are kept as strings, so
     * "2015" and "2015 model" are both stored unchanged. Only vehiclePrice is numeric.
     */
    private String vehicleYear = "";
    private String vehicleMake = "";
    private String vehicleModel = "";
    private String vehicleSubModel = "";
    private String vehicleStyle = "";
    private String vehicleGears = "";
    private String vehicleTrackType = "";
    private String vehicleEngineCapacity = "";
    private String vehicleLocation = "";
    private String vehicleMileage = "";
    private String vehicleCondition = "";
    private String vehicleTransmission = "";
    private String vehicleType = "";
    private String vehicleFuelType = "";
    private double vehiclePrice = 0;
    /**
     * The book fields are strings except bookPrice, and bookYear is plain text that is not checked
     * as a year.
     */
    private String bookCategory = "";
    private String bookPublisher = "";
    private String bookIsbn = "";
    private String bookLanguage = "";
    private String bookYear = "";
    private String bookAuthors = "";
    private String bookCoverType = "";
    private double bookPrice = 0;
    private String bookTitle = "";
    /**
     * babyProductExpiryDate is a string, unlike createdDate and expiryDate, which are longs.
     */
    private double babyProductPrice = 0;
    private String babyProductName = "";
    private String babyProductDescription = "";
    private String babyProductCondition = "";
    private String babyProductGender = "";
    private String babyProductBrandAndModel = "";
    private String babyProductExpiryDate = "";
    private String landAddress = "";
    private String landType = "";
    private double landSize = 0;
    private String landFacilities = "";
    private double landPrice = 0;
    private String houseAddress = "";
    /**
     * Sizes are doubles with no unit recorded here, while houseRooms, houseBathrooms and
     * houseParkingSpace are ints.
     */
    private double houseLandSize = 0;
    private double houseSize = 0;
    private int houseRooms = 0;
    private int houseBathrooms = 0;
    private int houseParkingSpace = 0;
    private String houseOtherFacilities = "";
    private double housePrice = 0;
    private String electricItemBrand = "";
    private String electricItemModel = "";
    private double electricItemPrice = 0;
    /**
     * jobStatus, jobLocation and jobCountry are free text, and only jobSalary is numeric.
     */
    private double jobSalary = 0;
    private String jobStatus = "";
    private String jobLocation = "";
    private String jobCountry = "";
    private double exportItemPrice = 0;
    /**
     * This quantity is a string that defaults to "0" rather than "", so a listing without that key
     * reports the text "0".
     */
    private String exportItemAvailableQty = "0";
    private String proposalContactName = "";
    /**
     * The list is created once per instance, and fromJson appends to it without ever clearing it.
     */
    private ArrayList<String> images = new ArrayList<String>();
    private String uniqueId = "";

    public String getJobCountry() {
        return jobCountry;
    }

    public String getJobLocation() {
        return jobLocation;
    }

    public double getJobSalary() {
        return jobSalary;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public String getMobileCondition() {
        return mobileCondition;
    }

    public String getMobileModel() {
        return mobileModel;
    }

    public String getMobileOs() {
        return mobileOs;
    }

    public double getMobilePrice() {
        return mobilePrice;
    }

    public String getMobileRam() {
        return mobileRam;
    }

    public String getMobileStorage() {
        return mobileStorage;
    }

    public String getHouseAddress() {
        return houseAddress;
    }

    public int getHouseBathrooms() {
        return houseBathrooms;
    }

    public double getHouseLandSize() {
        return houseLandSize;
    }

    public String getHouseOtherFacilities() {
        return houseOtherFacilities;
    }

    public int getHouseParkingSpace() {
        return houseParkingSpace;
    }

    public double getHousePrice() {
        return housePrice;
    }

    public int getHouseRooms() {
        return houseRooms;
    }

    public double getHouseSize() {
        return houseSize;
    }

    public String getLandAddress() {
        return landAddress;
    }

    public String getLandFacilities() {
        return landFacilities;
    }

    public double getLandPrice() {
        return landPrice;
    }

    public double getLandSize() {
        return landSize;
    }

    public String getLandType() {
        return landType;
    }

    public String getProposalContactName() {
        return proposalContactName;
    }

    public int getRecordStatus() {
        return recordStatus;
    }

    public String getTitle() {
        return title;
    }

    public String getBabyProductBrandAndModel() {
        return babyProductBrandAndModel;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getBabyProductCondition() {
        return babyProductCondition;
    }

    public String getVehicleCondition() {
        return vehicleCondition;
    }

    public String getBabyProductExpiryDate() {
        return babyProductExpiryDate;
    }

    public String getVehicleEngineCapacity() {
        return vehicleEngineCapacity;
    }

    public String getBabyProductGender() {
        return babyProductGender;
    }

    public String getVehicleFuelType() {
        return vehicleFuelType;
    }

    public String getBabyProductName() {
        return babyProductName;
    }

    public String getVehicleMake() {
        return vehicleMake;
    }

    public double getBabyProductPrice() {
        return babyProductPrice;
    }

    public String getVehicleMileage() {
        return vehicleMileage;
    }

    public String getBookAuthors() {
        return bookAuthors;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public String getBookCategory() {
        return bookCategory;
    }

    public double getVehiclePrice() {
        return vehiclePrice;
    }

    public String getBookCoverType() {
        return bookCoverType;
    }

    public String getVehicleStyle() {
        return vehicleStyle;
    }

    public String getBookIsbn() {
        return bookIsbn;
    }

    public String getVehicleSubModel() {
        return vehicleSubModel;
    }

    public String getBookLanguage() {
        return bookLanguage;
    }

    public String getVehicleTrackType() {
        return vehicleTrackType;
    }

    public double getBookPrice() {
        return bookPrice;
    }

    public String getVehicleTransmission() {
        return vehicleTransmission;
    }

    public String getBookPublisher() {
        return bookPublisher;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public String getVehicleYear() {
        return vehicleYear;
    }

    public String getBookYear() {
        return bookYear;
    }

    public int getViews() {
        return views;
    }


    public Category getClassifiedCategory() {
        return classifiedCategory;
    }

    /**
     * Fills this instance and returns it. Keys are checked in the order written here, which
     * differs from the field order. A price, size or count typed on a posting form that is not a
     * number keeps that field's current value; any other value that cannot be read as the requested
     * type ends parsing, and every later key keeps its default. No error reaches the caller. A key
     * that is absent or JSON null leaves its field unchanged, so calling this again on the same
     * object keeps values from the earlier call for keys the new JSON omits.
     */
    public Classified fromJson(JSONObject j) {
        // A single try block covers every key, so the first exception skips all remaining keys.
        // After an early stop, the later fields keep whatever they held before this call, which on
        // a reused instance are values from an earlier call rather than the declared defaults.
        try {
            // The contact name and the export, job and electric-item keys are checked first, so
            // they are filled even when a later key such as id fails to convert and ends the pass.
            if (j.has("proposalContactName") && !j.isNull("proposalContactName")) {
                proposalContactName = j.getString("proposalContactName");
            }

            if (j.has("exportItemPrice") && !j.isNull("exportItemPrice")) {
                exportItemPrice = j.optDouble("exportItemPrice", exportItemPrice);
            }

            if (j.has("exportItemAvailableQty") && !j.isNull("exportItemAvailableQty")) {
                // Read as text, so a value such as "10 boxes" is stored unchanged.
                exportItemAvailableQty = j.getString("exportItemAvailableQty");
            }

            if (j.has("jobSalary") && !j.isNull("jobSalary")) {
                // For "jobSalary": "negotiable", optDouble returns the current jobSalary (0 on a
                // fresh object) and parsing carries on. A numeric string such as "50000" becomes
                // 50000.0.
                jobSalary = j.optDouble("jobSalary", jobSalary);
            }

            if (j.has("jobStatus") && !j.isNull("jobStatus")) {
                jobStatus = j.getString("jobStatus");
            }

            if (j.has("jobLocation") && !j.isNull("jobLocation")) {
                jobLocation = j.getString("jobLocation");
            }

            if (j.has("jobCountry") && !j.isNull("jobCountry")) {
                jobCountry = j.getString("jobCountry");
            }

            if (j.has("electricItemBrand") && !j.isNull("electricItemBrand")) {
                electricItemBrand = j.getString("electricItemBrand");
            }

            if (j.has("electricItemModel") && !j.isNull("electricItemModel")) {
                electricItemModel = j.getString("electricItemModel");
            }

            if (j.has("electricItemPrice") && !j.isNull("electricItemPrice")) {
                electricItemPrice = j.optDouble("electricItemPrice", electricItemPrice);
            }

            if (j.has("id") && !j.isNull("id")) {
                // id uses getLong, which throws on a non-numeric value. That would leave the
                // category, dates, title, description, contact and every field checked after it at
                // their previous values.
                id = j.getLong("id");
            }

            if (j.has("classifiedCategory") && !j.isNull("classifiedCategory")) {
                // A fresh Category is built on every call and replaces any earlier one. Its own
                // fromJson swallows its errors, so a bad nested field does not stop this method. A
                // classifiedCategory value that is not a JSON object, however, makes getJSONObject
                // throw and ends parsing here.
                classifiedCategory = new Category().fromJson(j.getJSONObject("classifiedCategory"));
            }

            if (j.has("createdDate") && !j.isNull("createdDate")) {
                // The dates come through getLong: non-numeric text throws and ends parsing, while
                // a number with a fraction is truncated to a long.
                createdDate = j.getLong("createdDate");
            }

            if (j.has("expiryDate") && !j.isNull("expiryDate")) {
                expiryDate = j.getLong("expiryDate");
            }

            if (j.has("title") && !j.isNull("title")) {
                title = j.getString("title");
            }

            if (j.has("description") && !j.isNull("description")) {
                description = j.getString("description");
            }

            if (j.has("contact") && !j.isNull("contact")) {
                contact = j.getString("contact");
            }

            if (j.has("recordStatus") && !j.isNull("recordStatus")) {
                // recordStatus and views use getInt rather than optInt, so unlike the house
                // counts, a non-numeric value here stops parsing.
                recordStatus = j.getInt("recordStatus");
            }

            if (j.has("views") && !j.isNull("views")) {
                views = j.getInt("views");
            }

            if (j.has("mobilePrice") && !j.isNull("mobilePrice")) {
                mobilePrice = j.optDouble("mobilePrice", mobilePrice);
            }

            if (j.has("mobileModel") && !j.isNull("mobileModel")) {
                mobileModel = j.getString("mobileModel");
            }

            if (j.has("mobileOs") && !j.isNull("mobileOs")) {
                mobileOs = j.getString("mobileOs");
            }

            if (j.has("mobileRam") && !j.isNull("mobileRam")) {
                mobileRam = j.getString("mobileRam");
            }

            if (j.has("mobileStorage") && !j.isNull("mobileStorage")) {
                mobileStorage = j.getString("mobileStorage");
            }

            if (j.has("mobileCondition") && !j.isNull("mobileCondition")) {
                mobileCondition = j.getString("mobileCondition");
            }

            if (j.has("expired") && !j.isNull("expired")) {
                // getBoolean accepts JSON true and false and the strings "true" and "false" in any
                // case. Anything else, such as 1, throws and ends parsing.
                expired = j.getBoolean("expired");
            }

            if (j.has("showExtendOption") && !j.isNull("showExtendOption")) {
                showExtendOption = j.getBoolean("showExtendOption");
            }

            if (j.has("images") && !j.isNull("images")) {
                // getJSONArray throws if images is not an array, which ends parsing before
                // uniqueId and all the vehicle, book, house, land and baby product keys.
                JSONArray imageArray = j.getJSONArray("images");
                // Elements are appended to the existing list rather than replacing it, so calling
                // fromJson twice with the same two images leaves four entries. If an element fails
                // to read, the entries added before it stay in the list.
                for (int i = 0; i < imageArray.length(); i++) {
                    images.add(imageArray.getString(i));
                }
            }

            if (j.has("uniqueId") && !j.isNull("uniqueId")) {
                uniqueId = j.getString("uniqueId");
            }

            if (j.has("vehicleYear") && !j.isNull("vehicleYear")) {
                vehicleYear = j.getString("vehicleYear");
            }

            if (j.has("vehicleMake") && !j.isNull("vehicleMake")) {
                vehicleMake = j.getString("vehicleMake");
            }

            if (j.has("vehicleModel") && !j.isNull("vehicleModel")) {
                vehicleModel = j.getString("vehicleModel");
            }

            if (j.has("vehicleSubModel") && !j.isNull("vehicleSubModel")) {
                vehicleSubModel = j.getString("vehicleSubModel");
            }

            if (j.has("vehicleStyle") && !j.isNull("vehicleStyle")) {
                vehicleStyle = j.getString("vehicleStyle");
            }

            if (j.has("vehicleGears") && !j.isNull("vehicleGears")) {
                vehicleGears = j.getString("vehicleGears");
            }

            if (j.has("vehicleTrackType") && !j.isNull("vehicleTrackType")) {
                vehicleTrackType = j.getString("vehicleTrackType");
            }

            if (j.has("vehicleEngineCapacity") && !j.isNull("vehicleEngineCapacity")) {
                vehicleEngineCapacity = j.getString("vehicleEngineCapacity");
            }

            if (j.has("vehicleLocation") && !j.isNull("vehicleLocation")) {
                vehicleLocation = j.getString("vehicleLocation");
            }

            if (j.has("vehicleMileage") && !j.isNull("vehicleMileage")) {
                vehicleMileage = j.getString("vehicleMileage");
            }

            if (j.has("vehicleCondition") && !j.isNull("vehicleCondition")) {
                vehicleCondition = j.getString("vehicleCondition");
            }

            if (j.has("vehicleTransmission") && !j.isNull("vehicleTransmission")) {
                vehicleTransmission = j.getString("vehicleTransmission");
            }

            if (j.has("vehicleType") && !j.isNull("vehicleType")) {
                vehicleType = j.getString("vehicleType");
            }

            if (j.has("vehicleFuelType") && !j.isNull("vehicleFuelType")) {
                vehicleFuelType = j.getString("vehicleFuelType");
            }

            if (j.has("vehiclePrice") && !j.isNull("vehiclePrice")) {
                // vehiclePrice is the only numeric vehicle key. A value such as "1.2M" cannot be
                // read as a number, so the previous price stays.
                vehiclePrice = j.optDouble("vehiclePrice", vehiclePrice);
            }

            if (j.has("bookCategory") && !j.isNull("bookCategory")) {
                bookCategory = j.getString("bookCategory");
            }

            if (j.has("bookPublisher") && !j.isNull("bookPublisher")) {
                bookPublisher = j.getString("bookPublisher");
            }

            if (j.has("bookIsbn") && !j.isNull("bookIsbn")) {
                bookIsbn = j.getString("bookIsbn");
            }

            if (j.has("bookLanguage") && !j.isNull("bookLanguage")) {
                bookLanguage = j.getString("bookLanguage");
            }

            if (j.has("bookYear") && !j.isNull("bookYear")) {
                bookYear = j.getString("bookYear");
            }

            if (j.has("bookAuthors") && !j.isNull("bookAuthors")) {
                bookAuthors = j.getString("bookAuthors");
            }

            if (j.has("bookCoverType") && !j.isNull("bookCoverType")) {
                bookCoverType = j.getString("bookCoverType");
            }

            if (j.has("bookPrice") && !j.isNull("bookPrice")) {
                bookPrice = j.optDouble("bookPrice", bookPrice);
            }

            if (j.has("bookTitle") && !j.isNull("bookTitle")) {
                bookTitle = j.getString("bookTitle");
            }

            if (j.has("houseAddress") && !j.isNull("houseAddress")) {
                houseAddress = j.getString("houseAddress");
            }

            if (j.has("houseLandSize") && !j.isNull("houseLandSize")) {
                houseLandSize = j.optDouble("houseLandSize", houseLandSize);
            }

            if (j.has("houseSize") && !j.isNull("houseSize")) {
                houseSize = j.optDouble("houseSize", houseSize);
            }

            if (j.has("houseRooms") && !j.isNull("houseRooms")) {
                // optInt truncates a fractional number, so 2.5 rooms becomes 2, and a numeric
                // string such as "3" becomes 3. Text such as "three" keeps the current count.
                houseRooms = j.optInt("houseRooms", houseRooms);
            }

            if (j.has("houseBathrooms") && !j.isNull("houseBathrooms")) {
                houseBathrooms = j.optInt("houseBathrooms", houseBathrooms);
            }

            if (j.has("houseParkingSpace") && !j.isNull("houseParkingSpace")) {
                houseParkingSpace = j.optInt("houseParkingSpace", houseParkingSpace);
            }

            if (j.has("houseOtherFacilities") && !j.isNull("houseOtherFacilities")) {
                houseOtherFacilities = j.getString("houseOtherFacilities");
            }

            if (j.has("housePrice") && !j.isNull("housePrice")) {
                housePrice = j.optDouble("housePrice", housePrice);
            }

            if (j.has("landAddress") && !j.isNull("landAddress")) {
                landAddress = j.getString("landAddress");
            }

            if (j.has("landType") && !j.isNull("landType")) {
                landType = j.getString("landType");
            }

            if (j.has("landSize") && !j.isNull("landSize")) {
                landSize = j.optDouble("landSize", landSize);
            }

            if (j.has("landFacilities") && !j.isNull("landFacilities")) {
                landFacilities = j.getString("landFacilities");
            }

            if (j.has("landPrice") && !j.isNull("landPrice")) {
                landPrice = j.optDouble("landPrice", landPrice);
            }

            // There is no "babyProductDescription" key; that field is always "".
            if (j.has("babyProductPrice") && !j.isNull("babyProductPrice")) {
                babyProductPrice = j.optDouble("babyProductPrice", babyProductPrice);
            }

            if (j.has("babyProductName") && !j.isNull("babyProductName")) {
                babyProductName = j.getString("babyProductName");
            }

            if (j.has("babyProductCondition") && !j.isNull("babyProductCondition")) {
                babyProductCondition = j.getString("babyProductCondition");
            }

            if (j.has("babyProductGender") && !j.isNull("babyProductGender")) {
                babyProductGender = j.getString("babyProductGender");
            }

            if (j.has("babyProductBrandAndModel") && !j.isNull("babyProductBrandAndModel")) {
                babyProductBrandAndModel = j.getString("babyProductBrandAndModel");
            }

            if (j.has("babyProductExpiryDate") && !j.isNull("babyProductExpiryDate")) {
                // This is the last key checked, so reaching it without an exception means every
                // present key has been read.
                babyProductExpiryDate = j.getString("babyProductExpiryDate");
            }

        } catch (Exception e) {
        }

        // The object is returned whether or not parsing stopped early, so the caller cannot tell a
        // complete parse from a partial one.
        return this;
    }

    public String getContact() {
        return contact;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getDescription() {
        return description;
    }

    public boolean isShowExtendOption() {
        return showExtendOption;
    }

    public String getElectricItemBrand() {
        return electricItemBrand;
    }

    public String getElectricItemModel() {
        return electricItemModel;
    }

    public double getElectricItemPrice() {
        return electricItemPrice;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public String getExportItemAvailableQty() {
        return exportItemAvailableQty;
    }

    public double getExportItemPrice() {
        return exportItemPrice;
    }

    public long getId() {
        return id;
    }

    public ArrayList<String> getImages() {
        // Returns the instance's own list rather than a copy. Entries a caller adds or removes
        // change this object, and a later fromJson appends after them.
        return images;
    }
}
