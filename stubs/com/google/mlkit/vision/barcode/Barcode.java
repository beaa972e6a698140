// Stand-in for ML Kit's Barcode: the served barcode-scanning library decodes only in native code
// that cannot load here. BarcodeScanner fills this from ZXing; tests may build one directly.
package com.google.mlkit.vision.barcode;

import java.util.List;

/**
 * Unlike ML Kit's Barcode, this one has no getBoundingBox, getCornerPoints, getRawBytes, getUrl,
 * getGeoPoint, getCalendarEvent or getDriverLicense, and no FORMAT_UNKNOWN or FORMAT_ALL_FORMATS
 * constant, so a URL, geo or calendar code carries only its raw and display values here.
 */
public class Barcode {
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_CONTACT_INFO = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_ISBN = 3;
    public static final int TYPE_PHONE = 4;
    public static final int TYPE_PRODUCT = 5;
    public static final int TYPE_SMS = 6;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;
    public static final int TYPE_WIFI = 9;
    public static final int TYPE_GEO = 10;
    public static final int TYPE_CALENDAR_EVENT = 11;
    public static final int TYPE_DRIVER_LICENSE = 12;

    private final String rawValue;
    private final String displayValue;
    private final int format;
    private final int valueType;
    private final WiFi wifi;
    private final Phone phone;
    private final Email email;
    private final Sms sms;
    private final ContactInfo contactInfo;

    public Barcode(String rawValue, String displayValue, int format, int valueType, WiFi wifi,
                   Phone phone, Email email, Sms sms, ContactInfo contactInfo) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.format = format;
        this.valueType = valueType;
        this.wifi = wifi;
        this.phone = phone;
        this.email = email;
        this.sms = sms;
        this.contactInfo = contactInfo;
    }

    public String getRawValue() { return rawValue; }
    public String getDisplayValue() { return displayValue; }
    public int getFormat() { return format; }
    public int getValueType() { return valueType; }
    public WiFi getWifi() { return wifi; }
    public Phone getPhone() { return phone; }
    public Email getEmail() { return email; }
    public Sms getSms() { return sms; }
    public ContactInfo getContactInfo() { return contactInfo; }

    public static class WiFi {
        public static final int TYPE_OPEN = 1;
        public static final int TYPE_WPA = 2;
        public static final int TYPE_WEP = 3;
        private final String ssid;
        private final String password;
        private final int encryptionType;
        public WiFi(String ssid, String password, int encryptionType) {
            this.ssid = ssid;
            this.password = password;
            this.encryptionType = encryptionType;
        }
        public String getSsid() { return ssid; }
        public String getPassword() { return password; }
        public int getEncryptionType() { return encryptionType; }
    }

    /**
     * Phone and Email here have no getType, which ML Kit's classes offer to tell home, work and
     * similar entries apart.
     */
    public static class Phone {
        private final String number;
        public Phone(String number) { this.number = number; }
        public String getNumber() { return number; }
    }

    public static class Email {
        private final String address;
        private final String subject;
        private final String body;
        public Email(String address, String subject, String body) {
            this.address = address;
            this.subject = subject;
            this.body = body;
        }
        public String getAddress() { return address; }
        public String getSubject() { return subject; }
        public String getBody() { return body; }
    }

    public static class Sms {
        private final String message;
        private final String phoneNumber;
        public Sms(String message, String phoneNumber) {
            this.message = message;
            this.phoneNumber = phoneNumber;
        }
        public String getMessage() { return message; }
        public String getPhoneNumber() { return phoneNumber; }
    }

    /**
     * Only the formatted name is kept, while ML Kit's PersonName also gives first, middle and last
     * name, prefix, suffix and pronunciation.
     */
    public static class PersonName {
        private final String formattedName;
        public PersonName(String formattedName) { this.formattedName = formattedName; }
        public String getFormattedName() { return formattedName; }
    }

    /**
     * Unlike ML Kit's ContactInfo, there is no getTitle, getAddresses or getUrls.
     */
    public static class ContactInfo {
        private final PersonName name;
        private final String organization;
        private final List<Phone> phones;
        private final List<Email> emails;
        public ContactInfo(PersonName name, String organization, List<Phone> phones, List<Email> emails) {
            this.name = name;
            this.organization = organization;
            this.phones = phones;
            this.emails = emails;
        }
        public PersonName getName() { return name; }
        public String getOrganization() { return organization; }
        public List<Phone> getPhones() { return phones; }
        public List<Email> getEmails() { return emails; }
    }
}
