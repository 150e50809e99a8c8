package com.elbetec.praxis_app.account.model;

/**
 * One postal address of a doctor's practice. Parts may be "" (XmlNode.getChildText).
 */
public class DoctorAddress {
    public String zip;
    public String city;
    public String street;

    public DoctorAddress(String zip, String city, String street) {
        this.zip = zip;
        this.city = city;
        this.street = street;
    }

    /**
     * "street\nzip city", leaving out empty parts; for example "Hauptstr. 1\n12345 Berlin".
     */
    @Override
    public String toString() {
        String place = (zip + " " + city).trim();
        return (street.trim() + "\n" + place).trim();
    }
}
