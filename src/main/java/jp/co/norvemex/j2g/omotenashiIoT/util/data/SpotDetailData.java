/*
 * Plain holder of one spot's fields, all public and mostly paired with a getter and a setter, so
 * code can fill or read it either way. It holds no logic and checks nothing. Every field is a
 * primitive or a String, so the whole object serializes when put in an intent.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import java.io.Serializable;

/**
 * Detail record of one spot from the seasons-info API (searchableType 6), passed between screens
 * as an intent extra and stored in the api_searchable table. Strings start null, coordinates 0.
 */
public class SpotDetailData implements Serializable {

    /**
     * Kind of searchable record. There is no getter, so readers use the public field, and
     * setSearchableType only stores the value.
     */
    public int searchableType;
    /**
     * id, appid and itemid are held as text exactly as given. Nothing here parses, trims or
     * compares them.
     */
    public String id;
    public String appid;
    public String itemid;
    /**
     * Kept as given, with no check against any list of languages.
     */
    public String language;
    /**
     * category1 and category2 are separate slots with no relation enforced between them.
     */
    public String category1;
    public String category2;
    /**
     * Stays null until set, like every String field here, so readers must handle null.
     */
    public String spotname;
    /**
     * The coordinates default to 0.0, so an object whose coordinates were never set cannot be told
     * apart from a spot at 0,0.
     */
    public double latitude;
    public double longitude;
    /**
     * Five independent photo slots. Any of them may be null, and nothing requires them to be
     * filled in order.
     */
    public String photo1;
    public String photo2;
    public String photo3;
    public String photo4;
    public String photo5;
    /**
     * Free text, stored unchanged.
     */
    public String spotexplain;
    /**
     * Only the name is stored here. No file is opened or checked.
     */
    public String videoname;
    public String servicemenu;
    /**
     * The postal code and the address parts below it are separate strings, from country down to
     * building. Any part may be null, and nothing joins them into one line.
     */
    public String postalcode;
    public String countryName;
    public String administrativeAreaName;
    public String subAdministrativeAreaName;
    public String localityName;
    public String dependentLocalityName;
    public String thoroughfareName;
    public String buildingName;
    /**
     * Telephone number kept as text, so leading zeros and separators survive.
     */
    public String telno;
    /**
     * label1 to label3 are numbered slots. Nothing in this class pairs label N with site N.
     */
    public String label1;
    public String label2;
    public String label3;
    /**
     * Three independent slots, each stored as given, with no URL parsing.
     */
    public String site1;
    public String site2;
    public String site3;
    /**
     * A single string. It is not split into separate keywords here.
     */
    public String searchkeyword;
    /**
     * businesshour, access, cards and parking are free text with no format imposed.
     */
    public String businesshour;
    public String access;
    public String cards;
    public String parking;
    public String note;
    /**
     * Kept as text, with no format check.
     */
    public String mailaddress;
    /**
     * telreserve and urlreserve are stored as strings, with no check of their form.
     */
    public String telreserve;
    public String urlreserve;
    /**
     * The publishing bounds are strings and are not parsed into dates, so any comparison between
     * them is left to the reader.
     */
    public String publishingbegin;
    public String publishingcomplete;
    /**
     * snsurl, cssid, tagid and hashtag are each single strings, stored unchanged.
     */
    public String snsurl;
    public String cssid;
    public String tagid;
    public String hashtag;
    public String subcolumn5;
    /**
     * Kept as the string given, with no date parsing.
     */
    public String lastmodified;
    /**
     * seqid is text, so sorting by it is by characters: "10" comes before "9".
     */
    public String seqid;
    /**
     * course and gpsnotice are stored unchanged, with no fixed set of allowed values.
     */
    public String course;
    public String gpsnotice;
    /**
     * radius and accuracy are strings, so a reader needing a number must parse them and deal with
     * null or non-numeric text.
     */
    public String radius;
    public String accuracy;
    /**
     * Free text, stored unchanged.
     */
    public String gpsmessage;

    /**
     * Overwrites the public field with no range check.
     */
    public void setSearchableType(int searchableType) {
        this.searchableType = searchableType;
    }

    /**
     * Returns the field as it is, null when it was never set.
     */
    public String getId() {
        return id;
    }

    /**
     * Stores the reference given, null included. Nothing is copied or validated, and every setter
     * below does the same.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getItemid() {
        return itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCategory1(String category1) {
        this.category1 = category1;
    }

    public String getCategory2() {
        return category2;
    }

    public void setCategory2(String category2) {
        this.category2 = category2;
    }

    public String getSpotname() {
        return spotname;
    }

    public void setSpotname(String spotname) {
        this.spotname = spotname;
    }

    /**
     * Returns 0.0 when the coordinate was never set.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Accepts any double, including values outside the usual latitude range and NaN.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Each photo getter returns its own slot alone and does not fall back to another slot when its
     * own is null.
     */
    public String getPhoto1() {
        return photo1;
    }

    public void setPhoto1(String photo1) {
        this.photo1 = photo1;
    }

    public String getPhoto2() {
        return photo2;
    }

    public void setPhoto2(String photo2) {
        this.photo2 = photo2;
    }

    public String getPhoto3() {
        return photo3;
    }

    public void setPhoto3(String photo3) {
        this.photo3 = photo3;
    }

    public String getPhoto4() {
        return photo4;
    }

    public void setPhoto4(String photo4) {
        this.photo4 = photo4;
    }

    public String getPhoto5() {
        return photo5;
    }

    public void setPhoto5(String photo5) {
        this.photo5 = photo5;
    }

    public String getSpotexplain() {
        return spotexplain;
    }

    public void setSpotexplain(String spotexplain) {
        this.spotexplain = spotexplain;
    }

    public String getVideoname() {
        return videoname;
    }

    public void setVideoname(String videoname) {
        this.videoname = videoname;
    }

    public String getServicemenu() {
        return servicemenu;
    }

    public void setServicemenu(String servicemenu) {
        this.servicemenu = servicemenu;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getAdministrativeAreaName() {
        return administrativeAreaName;
    }

    public void setAdministrativeAreaName(String administrativeAreaName) {
        this.administrativeAreaName = administrativeAreaName;
    }

    public String getSubAdministrativeAreaName() {
        return subAdministrativeAreaName;
    }

    public void setSubAdministrativeAreaName(String subAdministrativeAreaName) {
        this.subAdministrativeAreaName = subAdministrativeAreaName;
    }

    public String getLocalityName() {
        return localityName;
    }

    public void setLocalityName(String localityName) {
        this.localityName = localityName;
    }

    public String getDependentLocalityName() {
        return dependentLocalityName;
    }

    public void setDependentLocalityName(String dependentLocalityName) {
        this.dependentLocalityName = dependentLocalityName;
    }

    public String getThoroughfareName() {
        return thoroughfareName;
    }

    public void setThoroughfareName(String thoroughfareName) {
        this.thoroughfareName = thoroughfareName;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getTelno() {
        return telno;
    }

    public void setTelno(String telno) {
        this.telno = telno;
    }

    public String getLabel1() {
        return label1;
    }

    public void setLabel1(String label1) {
        this.label1 = label1;
    }

    public String getLabel2() {
        return label2;
    }

    public void setLabel2(String label2) {
        this.label2 = label2;
    }

    public String getLabel3() {
        return label3;
    }

    public void setLabel3(String label3) {
        this.label3 = label3;
    }

    public String getSite1() {
        return site1;
    }

    public void setSite1(String site1) {
        this.site1 = site1;
    }

    public String getSite2() {
        return site2;
    }

    public void setSite2(String site2) {
        this.site2 = site2;
    }

    public String getSite3() {
        return site3;
    }

    public void setSite3(String site3) {
        this.site3 = site3;
    }

    public String getSearchkeyword() {
        return searchkeyword;
    }

    public void setSearchkeyword(String searchkeyword) {
        this.searchkeyword = searchkeyword;
    }

    public String getBusinesshour() {
        return businesshour;
    }

    public void setBusinesshour(String businesshour) {
        this.businesshour = businesshour;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getCards() {
        return cards;
    }

    public void setCards(String cards) {
        this.cards = cards;
    }

    public String getParking() {
        return parking;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getMailaddress() {
        return mailaddress;
    }

    public void setMailaddress(String mailaddress) {
        this.mailaddress = mailaddress;
    }

    public String getTelreserve() {
        return telreserve;
    }

    public void setTelreserve(String telreserve) {
        this.telreserve = telreserve;
    }

    public String getUrlreserve() {
        return urlreserve;
    }

    public void setUrlreserve(String urlreserve) {
        this.urlreserve = urlreserve;
    }

    public String getPublishingbegin() {
        return publishingbegin;
    }

    public void setPublishingbegin(String publishingbegin) {
        this.publishingbegin = publishingbegin;
    }

    public String getPublishingcomplete() {
        return publishingcomplete;
    }

    public void setPublishingcomplete(String publishingcomplete) {
        this.publishingcomplete = publishingcomplete;
    }

    public String getSnsurl() {
        return snsurl;
    }

    public void setSnsurl(String snsurl) {
        this.snsurl = snsurl;
    }

    public String getCssid() {
        return cssid;
    }

    public void setCssid(String cssid) {
        this.cssid = cssid;
    }

    public String getTagid() {
        return tagid;
    }

    public void setTagid(String tagid) {
        this.tagid = tagid;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getSubcolumn5() {
        return subcolumn5;
    }

    public void setSubcolumn5(String subcolumn5) {
        this.subcolumn5 = subcolumn5;
    }

    public String getLastmodified() {
        return lastmodified;
    }

    public void setLastmodified(String lastmodified) {
        this.lastmodified = lastmodified;
    }

    public String getSeqid() {
        return seqid;
    }

    public void setSeqid(String seqid) {
        this.seqid = seqid;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getGpsnotice() {
        return gpsnotice;
    }

    public void setGpsnotice(String gpsnotice) {
        this.gpsnotice = gpsnotice;
    }

    /**
     * Returns the raw text, with no conversion to a number.
     */
    public String getRadius() {
        return radius;
    }

    /**
     * Any string is accepted, including one that is not a number.
     */
    public void setRadius(String radius) {
        this.radius = radius;
    }

    /**
     * Returns the raw text, with no conversion.
     */
    public String getAccuracy() {
        return accuracy;
    }

    /**
     * Stored unchanged, with no numeric check.
     */
    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getGpsmessage() {
        return gpsmessage;
    }

    /**
     * Last field setter. As with the others, setting null clears the field.
     */
    public void setGpsmessage(String gpsmessage) {
        this.gpsmessage = gpsmessage;
    }
}
