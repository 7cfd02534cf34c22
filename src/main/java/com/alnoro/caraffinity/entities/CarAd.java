/*
 * Holds one car advertisement as a Parcelable value object, built either from a key/value map of
 * decoded JSON or from a Parcel. The map constructor reads the mandatory Id first and stops if it
 * is absent; otherwise it fills car, sale/owner and photo fields through initCarInfo, initSaleInfo
 * and initPhotosInfo, turning a few codes into Italian display words and scaling consumption
 * figures. writeToParcel and the Parcel constructor mirror each other in three groups that must
 * stay in the same order, so a field added to one side must be added at the same position on the
 * other. getTechInfo turns stored fields into labelled display strings, and setters fill fields
 * the map path never reads, such as insurance data.
 */
package com.alnoro.caraffinity.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.alnoro.caraffinity.ui.Utils;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CarAd implements Parcelable, EntityWithPhoto
{
    private static final String TAG = "CarAd";

    /**
     * Labels used as the keys of the pairs returned by getTechInfo, which adds them in the order
     * they are declared here.
     */
    public static final String  TECH_INFO_USED = "Tipo Auto:";
    public static final String  TECH_INFO_PREV_OWNERS = "Precedenti proprietari:";
    public static final String  TECH_INFO_BODYWORK = "Carrozzeria:";
    public static final String  TECH_INFO_MILEAGE = "Chilometraggio:";
    public static final String  TECH_INFO_YEAR = "Anno:";
    public static final String  TECH_INFO_POWER = "Potenza:";
    public static final String  TECH_INFO_CILIND = "Cilindrata:";
    public static final String  TECH_INFO_FUEL = "Carburante:";
    public static final String  TECH_INFO_COLOR = "Colore esterno:";
    public static final String  TECH_INFO_GEAR = "Tipo cambio:";
    public static final String  TECH_INFO_POLLUTION = "Classe emissioni:";
    public static final String  TECH_INFO_URBAN_CONSUMPTION = "Consumo ciclo urbano:";
    public static final String  TECH_INFO_MIXED_CONSUMPTION = "Consumo ciclo misto:";
    public static final String  TECH_INFO_EXTRA_URBAN_CONSUMPTION = "Consumo ciclo extraurbano:";

    private static final String CAST_E = "Problemi di cast: ";

    /**
     * Codes received under TypeOfCar and GearType, and the words initCarType and initGear store in
     * their place; values other than these codes pass through unchanged.
     */
    private static final String TYPE_OF_CAR_NEW = "new";
    private static final String TYPE_OF_CAR_USED = "used";
    private static final String CAR_NEW = "Nuova";
    private static final String CAR_USED = "Usata";
    private static final String GEAR_TYPE_AUTO_CODE = "A";
    private static final String GEAR_TYPE_MANUAL_CODE = "M";
    private static final String GEAR_TYPE_AUTO = "automatico";
    private static final String GEAR_TYPE_MANUAL = "manuale";

    /**
     * Public flags read from IsSavedForNextCar, IsAlreadyCalled and IsAlreadyMailed; only
     * isSavedForNextCar is written to the parcel, so the other two are null in a copy rebuilt from
     * a Parcel.
     */
    public Boolean isSavedForNextCar;
    public Boolean isAlreadyCalled;
    public Boolean isAlreadyMailed;


    /**
     * Serialized creation timestamp as received under CreationDateUTC; getCreationDateUTCTimestamp
     * parses it on every call rather than caching the result.
     */
    String creationDateUTC;

    String modifiedDateUTC;

    Integer id;

    String url;

    Boolean isPrivatePremium;
    Integer contractLevel;
    Integer maxContractLevel;
    Boolean isDealer;
    Boolean forSale;
    /**
     * isFeatured and onlineStatus are set only by the map constructor and are not parceled, so a
     * parceled copy falls back to these initial values: not featured and a null status, which
     * isOnline reports as false.
     */
    Boolean isFeatured = false;
    Integer onlineStatus = null;



    /**
     * Informazioni insurance
     */
    Integer buyCost;
    /**
     * These cost, expiration and insurance id fields are never read from the map; they get values
     * only through their setters or a parcel.
     */
    Integer insuranceCost;
    Integer stampCost;
    String insuranceExpiration;
    String stampExpiration;
    String reviewExpiration;
    Integer idInsuranceType;
    Integer idInsuranceCompany;

    String carName;

    String dealerName;
    String dealerSurname;
    String dealerAddress;
    String dealerCity;
    String dealerTelephone;
    String dealerMobilephone;
    String dealerEmail;

    String typeOfCar;
    Integer brandId;
    Integer familyId;
    Integer allId;
    /**
     * Kept as a raw Object: setFuelId stores whatever it receives, and the parcel carries it with
     * no cast on either side.
     */
    Object fuelId;
    String provinceCode;
    Integer cilind;
    String brand;
    String family;
    String fuel;
    Float consumptionExtraUrbanCycle;
    Float consumptionMixCycle;
    Float consumptionUrbanCycle;
    Integer pollutantCategory;
    Integer powerCV;
    Integer powerKW;
    String desAll;

    /**
     * optionals holds the DesNor text of each entry under Optionals; optionalObjs is never filled
     * from the map and only gets a value through setOptionalObjs or a parcel.
     */
    List<String> optionals;
    List<Map<String, Object>> optionalObjs;
    String optionalsDescription;
    String bodywork;
    String extColor;
    Integer extColorId;
    String gearType;


    Integer dealerId;
    String cap;
    String city;
    Integer mileage;
    Integer previousOwners;
    Integer price;
    Integer priceNew;
    Integer priceUsed;
    Integer registrationMonth;
    Integer registrationYear;
    String description;
    Float distance;

    Integer photosNumber;
    List<String> photoUrls;
    String photoThumb;
    String photoSmall;
    String photoMedium;
    String photoBig;
    String photoArticle;
    /**
     * Not read by the map constructor; it only gets a value through setPhotoAndroidListRow or a
     * parcel.
     */
    String photoAndroidListRow;


    /**
     * Reads values in exactly the order writeToParcel writes them: the three header values first,
     * then the car, sale and photo groups. A change in order on only one side makes a cast fail
     * with ClassCastException or silently assigns values to the wrong fields.
     */
    public CarAd ( Parcel in )
    {
        id = (Integer)in.readValue(null);
        url = (String)in.readValue(null);
        isSavedForNextCar = (Boolean)in.readValue(null);

        readCarInfoFromParcel ( in );
        readSaleInfoFromParcel( in );
        readPhotosInfoFromParcel( in );
    }

    /**
     * Expects values that are strings, Booleans, Integers, nested maps and lists, with
     * JSONObject.NULL allowed where the code checks for it. A value of an unexpected type makes a
     * cast throw ClassCastException, which is logged and reported; fields assigned before the
     * failure keep their values and the rest stay at their initial values.
     */
    public CarAd ( Map<String, Object> map )
    {
        try
        {
            /** CAMPO ID NON CONSENTITO NULL */
            id = Utils.handleJSONNumber(map.get("Id"));
            // Without an Id nothing else is read: lists stay null, isFeatured stays false and
            // onlineStatus stays null, yet the caller still receives the half-built instance.
            if ( id == null )
            {
                Exception exc = new Exception("Mappa per CarAd senza campo 'Id'." +
                                              "Mappa:" + map.toString() );
                Log.e("CarAd", "Mappa per CarAd senza campo Id", exc);
                Crashlytics.getInstance().core.logException( exc );
                return;
            }

            url = getString( map, "Url");

            isSavedForNextCar = getBoolean( map, "IsSavedForNextCar");
            isAlreadyCalled = getBoolean( map, "IsAlreadyCalled");
            isAlreadyMailed = getBoolean( map, "IsAlreadyMailed");

            // A missing IsFeatured key leaves false, but a key present with a null value stores
            // null.
            isFeatured = false;
            if ( map.containsKey( "IsFeatured" ) )
            {
                isFeatured = getBoolean( map, "IsFeatured");
            }

            // Defaults to 1 when the key is absent, which isOnline treats as not online; a present
            // key replaces it, even when its value is null.
            onlineStatus = 1;
            if ( map.containsKey( "OnlineStatus" ) )
            {
                onlineStatus = getInteger( map, "OnlineStatus");
            }

            // The three groups run in this order inside the single try, so an exception in one
            // skips the groups after it.
            initCarInfo ( map );
            initSaleInfo( map );
            initPhotosInfo ( map );

        }
        catch ( ClassCastException exc )
        {
            Log.e("CarAd", "CarAd ClassCastException:", exc);
            Crashlytics.getInstance().core.logException(exc);
        }
    }


    /**
     * Fills identity and technical fields, then hands off to the helpers for optionals, gear, fuel
     * and car type. Brand and family ids go through Utils.handleJSONNumber instead of the plain
     * Integer cast used for the other numbers.
     */
    private void initCarInfo ( Map<String, Object> map )
    {
        carName = getString( map, "CarName" );
        powerCV = getInteger( map, "PowerCV" );
        powerKW = getInteger( map, "PowerKw" );

        desAll = getString( map, "DesAll" );

        brand = getString( map, "DesMar" );
        brandId = Utils.handleJSONNumber( map.get("CodMar") );

        family = getString( map, "DesFamily" );
        familyId = Utils.handleJSONNumber( map.get("IdFamily") );

        cilind = getInteger( map, "Cilind" );

        extColorId = getInteger( map, "IdColor" );
        extColor = getString( map, "ColorName" );

        bodywork = getString( map, "BodyWork" );

        initOptionals(map);

        initGear(map);
        initFuel(map);
        initCarType(map);
    }

    /**
     * Always replaces optionals with a new list, so it is empty rather than null when Optionals is
     * missing or JSON null.
     */
    private void initOptionals ( Map<String, Object> map )
    {
        optionalsDescription = getString( map, "DescriptionOptionals" );

        optionals = new ArrayList<>();

        //Gestione sia di null che di JSONObject.NULL
        if ( map.get("Optionals") != null && map.get("Optionals") != JSONObject.NULL )
        {
            // The cast is unchecked: each element is cast to a map only as the loop reaches it,
            // and each contributes its DesNor string, which is null if that element lacks the key.
            List<Map<String, Object>> optionalsList = (List<Map<String, Object>>)map.get("Optionals");
            for ( Map<String, Object> optional : optionalsList )
            {
                optionals.add ( getString( optional, "DesNor" ) );
            }
        }
    }

    /**
     * Example: GearType "A" becomes "automatico", "M" becomes "manuale", any other value such as
     * "S" is stored as received, and null stays null. The second check cannot undo the first,
     * because "automatico" never equals "M".
     */
    private void initGear ( Map<String, Object> map )
    {
        gearType = getString(map, "GearType" );
        if ( gearType != null && gearType.compareTo(GEAR_TYPE_AUTO_CODE)==0 )
        {
            gearType = GEAR_TYPE_AUTO;
        }
        if ( gearType != null && gearType.compareTo(GEAR_TYPE_MANUAL_CODE)==0 )
        {
            gearType = GEAR_TYPE_MANUAL;
        }
    }

    /**
     * Consumption figures arrive as integers in tenths and are stored as floats in litres per 100
     * km, the unit getTechInfo prints; a missing key stays null through both steps. A figure sent
     * as a Double rather than an Integer throws ClassCastException in getInteger.
     */
    private void initFuel ( Map<String, Object> map )
    {
        fuel = getString( map, "Fuel");
        consumptionExtraUrbanCycle = getInteger( map, "ConsumptionExtraUrbanCycle") == null ? null : getInteger( map, "ConsumptionExtraUrbanCycle").floatValue();
        consumptionUrbanCycle = getInteger( map, "ConsumptionUrbanCycle") == null ? null : getInteger( map, "ConsumptionUrbanCycle").floatValue();
        consumptionMixCycle = getInteger( map, "ConsumptionMixCycle") == null ? null : getInteger( map, "ConsumptionMixCycle").floatValue();

        // Division happens after the conversion to float so the decimal is kept:
        // ConsumptionUrbanCycle 57 gives 5.7f, where integer division would give 5.
        consumptionExtraUrbanCycle = consumptionExtraUrbanCycle == null ? null : consumptionExtraUrbanCycle/10;
        consumptionUrbanCycle = consumptionUrbanCycle == null ? null : consumptionUrbanCycle/10;
        consumptionMixCycle = consumptionMixCycle == null ? null : consumptionMixCycle/10;

        pollutantCategory = getInteger( map, "PollutantCategory");
    }

    /**
     * Translates "new" to "Nuova" and "used" to "Usata", the words getTechInfo shows; other values
     * are kept as received and null stays null.
     */
    private void initCarType ( Map<String, Object> map )
    {
        typeOfCar = getString( map, "TypeOfCar" );
        if ( typeOfCar != null && typeOfCar.compareTo( TYPE_OF_CAR_NEW )==0 )
        {
            typeOfCar = CAR_NEW;
        }
        if ( typeOfCar != null && typeOfCar.compareTo( TYPE_OF_CAR_USED )==0 )
        {
            typeOfCar = CAR_USED;
        }
    }

    /**
     * Reads price, location, registration and timestamp fields, gives the premium and contract
     * fields non-null defaults, then reads the owner block through initDealer.
     */
    private void initSaleInfo( Map<String, Object> map )
    {
        price = getInteger( map, "Price" );

        forSale = getBoolean( map, "ForSale" );

        priceNew = getInteger( map, "InfoCarQuoteNew" );
        // The key names differ from the field names: priceNew comes from InfoCarQuoteNew and
        // priceUsed from InfoCarQuote.
        priceUsed = getInteger( map, "InfoCarQuote" );

        previousOwners = getInteger( map, "PreviousOwners" );

        cap = getString( map, "Cap" );
        city = getString( map, "City" );
        mileage = getInteger( map, "Mileage" );

        provinceCode = getString( map, "ProvinceCode" );
        registrationMonth = getInteger( map, "RegistrationMonth" );
        registrationYear = getInteger( map, "RegistrationYear" );


        creationDateUTC = getString( map, "CreationDateUTC" );
        modifiedDateUTC = getString( map, "ModifiedDateUTC" );

        description = getString( map, "Description" );
        // Distance may arrive as Double, Integer or Float, so it goes through getFloat instead of
        // a direct cast.
        distance = getFloat( map, "Distance" );



        // The premium flag and both contract levels default to false and 0 so that getIsVerified
        // can unbox them when the keys are missing or null.
        isPrivatePremium = getBoolean( map, "IsPrivatePremium" );
        if ( isPrivatePremium == null )
        {
            isPrivatePremium = false;
        }

        contractLevel = getInteger( map, "ContractLevel" );
        if ( contractLevel == null )
        {
            contractLevel = 0;
        }
        maxContractLevel = getInteger( map, "MaxContractLevel" );
        if ( maxContractLevel == null )
        {
            maxContractLevel = 0;
        }

        initDealer( map );

    }

    /**
     * Does nothing when PeopleOwner is missing or JSON null, leaving every dealer field and
     * isDealer null, so getIsDealer can then return null.
     */
    private void initDealer( final Map<String, Object> map )
    {
        //Gestione sia di null che di JSONObject.NULL
        if ( map.get("PeopleOwner") != null && map.get("PeopleOwner") != JSONObject.NULL )
        {
            Map<String, Object> ownerMap = (Map<String, Object>) map.get("PeopleOwner");
            dealerId = Utils.handleJSONNumber(ownerMap.get("IdDealer"));
            dealerCity = getString(ownerMap, "City");
            dealerAddress = getString(ownerMap, "Address");
            dealerEmail = getString(ownerMap, "Email");
            dealerTelephone = getString(ownerMap, "Telephone");
            // When Telephone is missing, the Mobile value is stored in dealerTelephone;
            // dealerMobilephone itself is never filled from the map.
            if (dealerTelephone == null)
            {
                dealerTelephone = getString(ownerMap, "Mobile");
            }

            // A Dealer sub-object supplies the company name and leaves dealerSurname null; without
            // it, the personal Name and Surname of the owner are used.
            if ( ownerMap.get("Dealer") != null && ownerMap.get("Dealer") != JSONObject.NULL )
            {
                Map<String, Object> dealerMap = (Map<String, Object>) ownerMap.get("Dealer");
                dealerName = getString(dealerMap, "CompanyName");
                isDealer = true;
            }
            else
            {
                isDealer = false;
            }

            if ( !isDealer )
            {
                dealerName = getString(ownerMap, "Name");
                dealerSurname = getString(ownerMap, "Surname");
            }

            // The Dealer sub-object only decides which name fields are read above. The flag that
            // stays set comes solely from whether the owner has an IdDealer.
            isDealer = dealerId != null;
        }
    }

    /**
     * photoUrls is always a new list, empty when Photos is missing or JSON null, holding the
     * picture_url_article value of each photo in list order. The single-size URLs and
     * NumberOfPhotos are read from top-level keys independently of that list, so nothing here ties
     * photosNumber to the list size.
     */
    private void initPhotosInfo( Map<String, Object> map )
    {
        photoUrls = new ArrayList<>();
        //Gestione sia di null che di JSONObject.NULL
        if ( map.get("Photos") != null && map.get("Photos") != JSONObject.NULL )
        {
            List<Map<String, Object>> photoList = (List<Map<String, Object>>) map.get("Photos");
            for ( Map<String, Object> photo : photoList )
            {
                photoUrls.add(getString(photo, "picture_url_article"));
            }
        }

        photoArticle = getString( map, "PhotoArticle" );
        photoBig = getString( map, "PhotoBig" );
        photoMedium = getString( map, "PhotoMedium" );
        photoSmall = getString( map, "PhotoSmall" );
        photoThumb = getString( map, "PhotoThumb" );

        photosNumber = getInteger( map, "NumberOfPhotos" );

    }


    /**
     * Plain casts with no conversion: a missing key or a null value gives null, and a value of
     * another type, JSONObject.NULL included, throws ClassCastException, which the map constructor
     * catches.
     */
    private String getString( Map<String, Object> map, String key)
    {
        return (String) map.get( key );
    }

    private Boolean getBoolean( Map<String, Object> map, String key)
    {
        return (Boolean) map.get( key );
    }

    /**
     * A whole number decoded as Long or Double is not converted and fails this cast.
     */
    private Integer getInteger( Map<String, Object> map, String key)
    {
        return (Integer) map.get( key );
    }

    /**
     * Accepts Double, Integer or Float and returns a Float: 12.5 as a Double gives 12.5f, 3 as an
     * Integer gives 3.0f. Any other type, such as Long or String, reaches the final Float cast and
     * throws ClassCastException.
     */
    private Float getFloat( Map<String, Object> map, String key)
    {
        Float ret;
        if(map.get(key) == null)
        {
            ret = null;
        }
        else if ( map.get(key) instanceof Double )
        {
            ret = ((Double) map.get( key )).floatValue();
        }
        else if ( map.get(key) instanceof Integer )
        {
            ret =  ((Integer) map.get( key )).floatValue();
        }
        else
        {
            ret = ((Float) map.get( key ));
        }
        return ret;
    }

    /**
     * Parses the stored creation string through Utils.getDateFromSerializedDate on each call and
     * returns getTime() of the result, boxed as a Long.
     */
    public Long getCreationDateUTCTimestamp()
    {
        return Utils.getDateFromSerializedDate(creationDateUTC).getTime();
    }
    public String getModifiedDateUTC () { return modifiedDateUTC; }

    public Integer getId()
    {
        return id;
    }

    public String getUrl()
    {
        return url;
    }

    public String getCarName() {return carName;}
    public Integer getPowerCV()
    {
        return powerCV;
    }
    public Integer getPowerKW()
    {
        return powerKW;
    }

    public Integer getPrice() { return price; }
    public Boolean getForSale() { return forSale; }
    public Boolean getIsPrivatePremium() { return isPrivatePremium; }
    public Integer getContractLevel() { return contractLevel; }
    public Integer getMaxContractLevel() { return maxContractLevel; }
    /**
     * True when the advertiser is private premium or either contract level is above zero. Example:
     * false, 0 and 2 give true; false, 0 and 0 give false. The operands are unboxed, so they rely
     * on the defaults set in initSaleInfo or on non-null values from a parcel or setter.
     */
    public Boolean getIsVerified() { return getIsPrivatePremium() || getContractLevel() > 0 || getMaxContractLevel() > 0; }
    public Boolean getIsDealer() { return isDealer; }
    public Integer getPriceNew() { return priceNew; }
    public Integer getPriceUsed() { return priceUsed; }

    public Float getDistance () { return distance; }

    public String getCap() { return cap; }
    public String getCity() { return city; }
    public String getBrand() { return brand; }
    public String getFamily() { return family; }
    public String getDesAll() { return desAll; }

    public String getOptionalsDescription () { return optionalsDescription; }
    public String getProvinceCode () { return provinceCode; }

    public Integer getMileage() { return mileage; }
    public Integer getRegistrationMonth() { return registrationMonth; }
    public Integer getRegistrationYear() { return registrationYear; }

    @Override
    public String getPhotoArticle() { return photoArticle; }
    @Override
    public String getPhotoBig() { return photoBig; }
    @Override
    public String getPhotoMedium() { return photoMedium; }
    @Override
    public String getPhotoSmall() { return photoSmall; }
    @Override
    public String getPhotoThumb() { return photoThumb; }
    @Override
    public String getPhotoAndroidListRow() { return photoAndroidListRow; }

    public Integer getPreviousOwners() { return previousOwners; }

    public Integer getCilind() { return cilind; }
    public Integer getPollutantCategory() { return pollutantCategory; }
    public Float getConsumptionMixCycle() { return consumptionMixCycle; }

    public String getBodywork() { return bodywork; }

    public Float getConsumptionExtraUrbanCycle() { return consumptionExtraUrbanCycle; }
    public Float getConsumptionUrbanCycle() { return consumptionUrbanCycle; }

    public String getFuel() { return fuel; }

    public Integer getExtColorId() { return extColorId; }
    public String getExtColor() { return extColor; }

    public String getGearType() { return gearType; }

    public String getTypeOfCar() { return typeOfCar; }

    /**
     * Returns the same field as getForSale.
     */
    public Boolean isForSale() { return forSale; }

    public Integer getDealerId() { return dealerId; }
    public String getDealerName() { return dealerName; }
    public String getDealerSurname() { return dealerSurname; }

    public String getDescription() { return description; }

    public String getStampExpiration() { return stampExpiration; }
    public String getInsuranceExpiration () { return insuranceExpiration; }
    public String getReviewExpiration () { return reviewExpiration; }

    public Integer getBuyCost () { return buyCost; }
    public Integer getInsuranceCost () { return insuranceCost; }
    public Integer getStampCost () { return stampCost; }
    public Integer getIdInsuranceType() { return idInsuranceType; }
    public Integer getIdInsuranceCompany() { return idInsuranceCompany; }

    public String getDealerAddress () { return dealerAddress; }
    public String getDealerCity() { return dealerCity; }

    public List<String> getOptionals() { return optionals; }
    public List<Map<String, Object>> getOptionalObjs() { return optionalObjs; }

    public List<String> getPhotoUrls() { return photoUrls; }

    public Integer getBrandId () { return brandId; }
    public Integer getFamilyId () { return familyId; }
    public Integer getAllId () { return allId; }
    public Object getFuelId () { return fuelId; }

    public Integer getPhotosNumber() { return photosNumber; }

    public String getDealerTelephone() {return dealerTelephone;}
    public String getDealerMobilephone() {return dealerMobilephone;}
    public String getDealerEmail() {return dealerEmail;}

    /**
     * Only an onlineStatus of exactly 0 counts as online; 1 (the default when OnlineStatus is
     * absent), any other number, and null all give false.
     */
    public Boolean isOnline()
    {
        return onlineStatus != null && onlineStatus == 0;
    }

    public Boolean getIsFeatured()
    {
        return isFeatured;
    }

    /**
     * These Object overloads pass the raw value through Utils.handleJSONNumber, except setFuelId,
     * which stores the object as given. A call whose argument has static type Integer binds to the
     * Integer overloads further down, which store the value unchanged.
     */
    public void setBrandId ( Object obj ) { brandId = Utils.handleJSONNumber(obj); }
    public void setFamilyId ( Object obj ) { familyId = Utils.handleJSONNumber(obj); }
    public void setAllId ( Object obj ) { allId = Utils.handleJSONNumber(obj); }
    public void setFuelId ( Object obj ) { fuelId = obj; }

    public void setId(Integer id) {this.id = id;}

    public void setUrl(String url) {this.url = url;}

    public void setCarName (String carName) {this.carName = carName;}

    public void setBrandId (Integer brandId) {this.brandId = brandId;}
    public void setBrand (String brand) {this.brand = brand;}

    public void setFamilyId (Integer familyId) {this.familyId = familyId;}
    public void setFamily (String family) {this.family = family;}

    public void setAllId (Integer allId) {this.allId = allId;}
    public void setDesAll (String desAll) {this.desAll = desAll;}

    public void setPowerCV (Integer powerCV) {this.powerCV = powerCV;}
    public void setPowerKW (Integer powerKW) {this.powerKW = powerKW;}
    public void setCilind (Integer cilind) {this.cilind = cilind;}

    public void setFuel (String fuel) {this.fuel = fuel;}
    public void setConsumptionExtraUrbanCycle (Float consumptionExtraUrbanCycle) {this.consumptionExtraUrbanCycle = consumptionExtraUrbanCycle;}
    public void setConsumptionMixCycle (Float consumptionMixCycle) {this.consumptionMixCycle = consumptionMixCycle;}
    public void setConsumptionUrbanCycle (Float consumptionUrbanCycle) {this.consumptionUrbanCycle = consumptionUrbanCycle;}
    public void setPollutantCategory (Integer pollutantCategory) {this.pollutantCategory = pollutantCategory;}

    public void setOptionals (List<String> optionals) {this.optionals = optionals;}
    public void setOptionalObjs (List<Map<String,Object>> optionalObjs) {this.optionalObjs = optionalObjs;}
    public void setOptionalsDescription (String optionalsDescription) {this.optionalsDescription = optionalsDescription;}

    public void setBodywork (String bodywork) {this.bodywork = bodywork;}

    public void setExtColorId (Integer extColorId) {this.extColorId = extColorId;}
    public void setExtColor (String extColor) {this.extColor = extColor;}

    public void setGearType (String gearType) {this.gearType = gearType;}

    public void setTypeOfCar (String typeOfCar) {this.typeOfCar = typeOfCar;}

    public void setForSale (Boolean forSale) {this.forSale = forSale;}

    public void setIsPrivatePremium (Boolean isPrivatePremium) {this.isPrivatePremium = isPrivatePremium;}
    public void setContractLevel(Integer contractLevel) {this.contractLevel = contractLevel;}
    public void setMaxContractLevel(Integer maxContractLevel) {this.maxContractLevel = maxContractLevel;}
    public void setIsDealer (Boolean isDealer) {this.isDealer = isDealer;}
    public void setPriceNew (Integer priceNew) {this.priceNew = priceNew;}
    public void setPriceUsed (Integer priceUsed) {this.priceUsed = priceUsed;}

    public void setDistance (Float distance) {this.distance = distance;}

    public void setPrice (Integer price) {this.price = price;}
    public void setMileage (Integer mileage) {this.mileage = mileage;}
    public void setRegistrationMonth (Integer registrationMonth) {this.registrationMonth = registrationMonth;}
    public void setRegistrationYear (Integer registrationYear) {this.registrationYear = registrationYear;}

    public void setCap (String cap) {this.cap = cap;}
    public void setCity (String city) {this.city = city;}
    public void setProvinceCode (String provinceCode) {this.provinceCode = provinceCode;}
    public void setPreviousOwners (Integer previousOwners) {this.previousOwners = previousOwners;}

    public void setDealerId (Integer dealerId) {this.dealerId = dealerId;}
    public void setDealerName (String dealerName) {this.dealerName = dealerName;}
    public void setDealerSurname (String dealerSurname) {this.dealerSurname = dealerSurname;}
    public void setDealerAddress (String dealerAddress) {this.dealerAddress = dealerAddress;}
    public void setDealerCity (String dealerCity) {this.dealerCity = dealerCity;}
    public void setDealerTelephone (String dealerTelephone) { this.dealerTelephone = dealerTelephone; }
    public void setDealerMobilephone (String dealerMobilephone) { this.dealerMobilephone = dealerMobilephone; }
    public void setDealerEmail (String dealerEmail) { this.dealerEmail = dealerEmail; }

    public void setModifiedDateUTC (String modifiedDateUTC) {this.modifiedDateUTC = modifiedDateUTC;}
    public void setDescription (String description) {this.description = description;}

    public void setIdInsuranceCompany (Integer idInsuranceCompany ) { this.idInsuranceCompany = idInsuranceCompany; }
    public void setIdInsuranceType (Integer idInsuranceType) { this.idInsuranceType = idInsuranceType; }
    public void setBuyCost (Integer buyCost ) { this.buyCost = buyCost; }
    public void setInsuranceCost (Integer insuranceCost ) { this.insuranceCost = insuranceCost; }
    public void setReviewExpiration (String reviewExpiration) { this.reviewExpiration = reviewExpiration; }
    public void setInsuranceExpiration (String insuranceExpiration) { this.insuranceExpiration = insuranceExpiration; }
    public void setStampExpiration (String stampExpiration) { this.stampExpiration = stampExpiration; }
    public void setStampCost (Integer stampCost ) { this.stampCost = stampCost; }

    public void setPhotosNumber (Integer photosNumber) { this.photosNumber = photosNumber; }
    public void setPhotoUrls (List<String> photoUrls) { this.photoUrls = photoUrls; }

    public void setPhotoArticle (String photoArticle) { this.photoArticle = photoArticle; }
    public void setPhotoBig (String photoBig) { this.photoBig = photoBig; }
    public void setPhotoMedium (String photoMedium) { this.photoMedium = photoMedium; }
    public void setPhotoSmall (String photoSmall) { this.photoSmall = photoSmall; }
    public void setPhotoThumb (String photoThumb) { this.photoThumb = photoThumb; }
    @Override
    public void setPhotoAndroidListRow (String photoAndroidListRow) { this.photoAndroidListRow= photoAndroidListRow; }


    /**
     * Returns fourteen label/value pairs in a fixed display order, one per TECH_INFO label; a pair
     * is added even when its value is null, and numeric fields are turned into text only when
     * present.
     */
    public List<SimpleEntry<String, String>> getTechInfo ()
    {
        List<SimpleEntry<String, String>> techInfo = new ArrayList<>();
        String infoStr;

        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_USED, typeOfCar ) );

        infoStr = previousOwners == null ? null : previousOwners.toString();
        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_PREV_OWNERS, infoStr ) );

        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_BODYWORK, bodywork ) );

        // Mileage and displacement format the number through Utils.getBulletedString and append a
        // unit, giving "<formatted> km" or "<formatted> cc".
        infoStr = mileage==null ? null :
                String.format( Locale.getDefault(), "%s km", Utils.getBulletedString(mileage) );
        techInfo.add( new SimpleEntry<String, String>(  TECH_INFO_MILEAGE, infoStr ) );

        infoStr = registrationYear == null ? null : registrationYear.toString();
        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_YEAR, infoStr ) );

        // Power shows the CV figure through Utils.getBulletedString followed by powerKW in
        // parentheses; only powerCV decides whether this entry gets a value.
        infoStr = powerCV== null ? null :
                String.format(Locale.getDefault(),"%s CV (%s Kw)", Utils.getBulletedString(powerCV), powerKW);
        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_POWER, infoStr ) );

        infoStr = cilind == null ? null :
                String.format( Locale.getDefault(), "%s cc", Utils.getBulletedString(cilind) );
        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_CILIND, infoStr ) );

        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_FUEL, fuel ) );

        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_COLOR, extColor ) );

        // gearType already holds the word chosen by initGear when the ad came from a map, so it is
        // shown as stored.
        infoStr = gearType;
        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_GEAR, infoStr ) );

        // Example: pollutantCategory 6 gives "Euro6", with no space.
        infoStr = pollutantCategory == null? null : "Euro"+pollutantCategory.toString();
        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_POLLUTION, infoStr ) );

        // Consumption uses Float.toString, so 5.7f shows as "5.7 lt/100km" whatever the default
        // locale, since %s inserts the string as it is.
        infoStr = consumptionUrbanCycle == null ? null :
                    String.format ( Locale.getDefault(),
                                    "%s lt/100km",
                                    consumptionUrbanCycle.toString() );
        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_URBAN_CONSUMPTION, infoStr ) );

        infoStr = consumptionMixCycle == null ? null :
                    String.format ( Locale.getDefault(),
                                    "%s lt/100km",
                                    consumptionMixCycle.toString() );
        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_MIXED_CONSUMPTION, infoStr ) );

        infoStr = consumptionExtraUrbanCycle == null ? null :
                    String.format ( Locale.getDefault(),
                                    "%s lt/100km",
                                        consumptionExtraUrbanCycle.toString() );
        techInfo.add( new SimpleEntry<String, String>( TECH_INFO_EXTRA_URBAN_CONSUMPTION, infoStr ) );

        return techInfo;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override public int describeContents ( )
    {
        return 0;
    }

    /**
     * Writes id, url and isSavedForNextCar, then the car, sale and photo groups, the same order
     * the Parcel constructor reads. writeValue tags each value with its type, so null fields
     * survive the round trip. isAlreadyCalled, isAlreadyMailed, isFeatured and onlineStatus are
     * not written.
     */
    @Override public void writeToParcel ( Parcel dest, int flags )
    {
        dest.writeValue( id );
        dest.writeValue( url );
        dest.writeValue( isSavedForNextCar );

        writeCarInfoToParcel( dest );
        writeSaleInfoToParcel(dest);
        writePhotosInfoToParcel( dest );

    }

    /**
     * Order here must match readCarInfoFromParcel one for one, from carName through typeOfCar.
     */
    private void writeCarInfoToParcel( Parcel dest )
    {
        dest.writeValue( carName );

        dest.writeValue( brandId );
        dest.writeValue( brand );
        dest.writeValue( familyId );
        dest.writeValue( family );
        dest.writeValue( allId );
        dest.writeValue( desAll );

        dest.writeValue( powerCV );
        dest.writeValue( powerKW );

        dest.writeValue( cilind );

        dest.writeValue( fuelId );
        dest.writeValue( fuel );

        dest.writeValue( consumptionExtraUrbanCycle );
        dest.writeValue( consumptionMixCycle );
        dest.writeValue( consumptionUrbanCycle );

        dest.writeValue( pollutantCategory );

        dest.writeValue( optionals );
        dest.writeValue( optionalObjs );
        dest.writeValue( optionalsDescription );

        dest.writeValue( bodywork );

        dest.writeValue( extColorId );
        dest.writeValue( extColor );

        dest.writeValue( gearType );

        dest.writeValue( typeOfCar );
    }

    /**
     * Casts each value back to the type written at the same position by writeCarInfoToParcel; the
     * two lists come back as new list objects rather than the instances that were written.
     */
    private void readCarInfoFromParcel( Parcel in )
    {
        carName = (String) in.readValue( null );

        brandId = (Integer)in.readValue(null);
        brand = (String) in.readValue( null );
        familyId = (Integer)in.readValue(null);
        family = (String) in.readValue( null );
        allId = (Integer)in.readValue(null);
        desAll = (String) in.readValue( null );

        powerCV = (Integer) in.readValue( null );
        powerKW = (Integer) in.readValue( null );

        cilind = (Integer) in.readValue( null );

        fuelId = in.readValue( null );
        fuel = (String) in.readValue( null );

        consumptionExtraUrbanCycle = (Float) in.readValue( null );
        consumptionMixCycle = (Float) in.readValue( null );
        consumptionUrbanCycle = (Float) in.readValue( null );

        pollutantCategory = (Integer) in.readValue(null );

        optionals = (List<String>) in.readValue( null );
        optionalObjs = (List<Map<String, Object>>) in.readValue( null );
        optionalsDescription = (String) in.readValue( null );

        bodywork = (String) in.readValue( null );

        extColorId = (Integer) in.readValue( null );
        extColor = (String) in.readValue( null );

        gearType = (String) in.readValue( null );

        typeOfCar = (String) in.readValue( null );
    }

    /**
     * Includes the insurance and cost fields that only setters fill, so they survive the round
     * trip even though the map constructor never reads them.
     */
    private void writeSaleInfoToParcel( Parcel dest )
    {
        dest.writeValue( forSale );

        dest.writeValue( isPrivatePremium );
        dest.writeValue( contractLevel );
        dest.writeValue( maxContractLevel );
        dest.writeValue( isDealer );
        dest.writeValue( priceNew );
        dest.writeValue( priceUsed );

        dest.writeValue( distance );

        dest.writeValue( price );
        dest.writeValue( mileage );
        dest.writeValue( registrationMonth );
        dest.writeValue( registrationYear );

        dest.writeValue( cap );
        dest.writeValue( city );
        dest.writeValue( provinceCode );

        dest.writeValue( previousOwners );

        dest.writeValue( dealerId );
        dest.writeValue( dealerName );
        dest.writeValue( dealerSurname );
        dest.writeValue( dealerAddress );
        dest.writeValue( dealerCity );
        dest.writeValue( dealerTelephone );
        dest.writeValue( dealerMobilephone );
        dest.writeValue( dealerEmail );

        dest.writeValue( creationDateUTC );
        dest.writeValue( modifiedDateUTC );
        dest.writeValue( description );

        dest.writeValue( idInsuranceCompany );
        dest.writeValue( idInsuranceType );

        dest.writeValue( buyCost );
        dest.writeValue( insuranceCost );
        dest.writeValue( stampCost );

        dest.writeValue( reviewExpiration );
        dest.writeValue( insuranceExpiration );
        dest.writeValue( stampExpiration );
    }

    /**
     * Mirrors writeSaleInfoToParcel position by position; isDealer, premium and contract values
     * come back exactly as written, including null, since no defaults are applied on this path.
     */
    private void readSaleInfoFromParcel( Parcel in )
    {
        forSale = (Boolean)in.readValue(null);

        isPrivatePremium = (Boolean)in.readValue(null);
        contractLevel = (Integer)in.readValue(null);
        maxContractLevel = (Integer)in.readValue(null);
        isDealer = (Boolean)in.readValue(null);
        priceNew = (Integer)in.readValue(null);
        priceUsed = (Integer)in.readValue(null);

        distance = (Float)in.readValue(null);

        price = (Integer)in.readValue(null);
        mileage = (Integer)in.readValue(null);
        registrationMonth = (Integer)in.readValue(null);
        registrationYear = (Integer)in.readValue(null);

        cap = (String)in.readValue(null);
        city = (String)in.readValue(null);
        provinceCode = (String)in.readValue(null);

        previousOwners = (Integer)in.readValue(null);

        dealerId = (Integer)in.readValue(null);
        dealerName = (String)in.readValue(null);
        dealerSurname = (String)in.readValue(null);
        dealerAddress = (String)in.readValue(null);
        dealerCity = (String)in.readValue(null);
        dealerTelephone = (String)in.readValue(null);
        dealerMobilephone = (String)in.readValue(null);
        dealerEmail = (String)in.readValue(null);

        creationDateUTC = (String)in.readValue(null);
        modifiedDateUTC = (String)in.readValue(null);
        description = (String)in.readValue(null);

        idInsuranceCompany = (Integer)in.readValue(null);
        idInsuranceType = (Integer) in.readValue(null);

        buyCost = (Integer) in.readValue(null);
        insuranceCost = (Integer) in.readValue(null);
        stampCost = (Integer) in.readValue(null);

        reviewExpiration = (String)in.readValue(null);
        insuranceExpiration = (String)in.readValue(null);
        stampExpiration = (String)in.readValue(null);
    }

    /**
     * photoAndroidListRow and photoUrls are written last; readPhotosInfoFromParcel must read them
     * in the same trailing order.
     */
    private void writePhotosInfoToParcel( Parcel dest )
    {
        dest.writeValue( photosNumber );
        dest.writeValue( photoArticle );
        dest.writeValue( photoBig );
        dest.writeValue( photoMedium );
        dest.writeValue( photoSmall );
        dest.writeValue( photoThumb );

        dest.writeValue( photoAndroidListRow );
        dest.writeValue( photoUrls );

    }

    /**
     * Restores the photo fields in the order writePhotosInfoToParcel wrote them; photoUrls comes
     * back null if it was null when written, unlike the map path, which always creates a list.
     */
    private void readPhotosInfoFromParcel( Parcel in )
    {
        photosNumber = (Integer)in.readValue(null);
        photoArticle = (String)in.readValue(null);
        photoBig = (String)in.readValue(null);
        photoMedium = (String)in.readValue(null);
        photoSmall = (String)in.readValue(null);
        photoThumb = (String)in.readValue(null);

        photoAndroidListRow = (String)in.readValue(null);
        photoUrls = (List<String>)in.readValue(null);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel;
     * createFromParcel delegates to the Parcel constructor and newArray only allocates an array of
     * nulls.
     */
    public static final Creator<CarAd> CREATOR = new Creator<CarAd>() {
        @Override
        public CarAd createFromParcel(Parcel in) {
            return new CarAd(in);
        }

        @Override
        public CarAd[] newArray(int size) {
            return new CarAd[size];
        }
    };
}
