/*
 * Collects distinguished-name attributes through chained setters. Each setter validates its value,
 * addAttribute converts it to its final string form, and each AttributeType is stored at most
 * once. build joins the stored entries in insertion order as KEY=value pairs separated by ", " and
 * hands the text to the X500Principal constructor, which parses it. Plain-text attributes are
 * quoted and escaped when they contain a special character, while attributes whose type carries a
 * value tag are checked against that tag, ASN.1-encoded and stored as "#" followed by hex. The
 * add* methods only forward to the matching setters.
 */
package ru.meldator.pkcs10;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;
import ru.meldator.common.util.Hex;

/**
 * Builder class for X500Principal object creation
 *
 * @see X500Principal
 */
@ExcludeObfuscation
public final class X500PrincipalBuilder {

  /**
   * Any one of these characters makes addAttribute wrap the whole value in double quotes. Inside
   * quotes only backslash and double quote need escaping, so for example A, B is stored as "A, B".
   */
  private static final char[] ESCAPE_CHARACTERS = ",+\"\\<>;".toCharArray();

  /**
   * Insertion order decides the order of pairs in the built name, and keying by type lets
   * addAttribute detect a second value for the same attribute.
   */
  private Map<AttributeType, String> attributeValueMap = new LinkedHashMap<AttributeType, String>();

  /**
   * shortName is the keyword written before '=', and for the tagged entries it is a dotted OID.
   * longName appears only in exception messages. A null valueTag selects plain quoted text, and a
   * non-null one selects the hex-encoded form.
   */
  enum AttributeType
  {
    COUNTRY("C", "countryName", null), //
    STATE("ST", "stateOrProvinceName", null), //
    LOCALITY("L", "localityName", null), //
    STREET("STREET", "streetAddress", null), //
    ORGANIZATION("O", "organizationName", null), //
    ORGANIZATION_UNIT("OU", "organizationUnitName", null), //
    RANK("T", "rankName", null), //
    COMMON_NAME("CN", "commonName", null), //
    GIVEN_NAME("GIVENNAME", "givenName", null), //
    SURNAME("SURNAME", "surname", null), //
    EMAIL("EMAIL", "email", null), //
    DOMAIN_COMPONENT("DC", "domainComponent", null), //
    USER_ID("UID", "userid", null),
    /**
     * These six entries carry NUMERIC_STRING_TAG, so their values must consist of digits and are
     * stored as "#" plus hex rather than as text.
     */
    SNILS("1.2.643.100.3", "SNILS", Asn1Tags.NUMERIC_STRING_TAG),
    INN("1.2.643.3.131.1.1", "INN", Asn1Tags.NUMERIC_STRING_TAG),
    OGRN("1.2.643.100.1", "OGRN", Asn1Tags.NUMERIC_STRING_TAG),
    OGRN_IP("1.2.643.100.5", "entrepreneurOGRN", Asn1Tags.NUMERIC_STRING_TAG),
    KP_FSS("1.2.643.3.141.1.2", "kpFSS", Asn1Tags.NUMERIC_STRING_TAG),
    RNS_FSS("1.2.643.3.141.1.1", "rnsFSS", Asn1Tags.NUMERIC_STRING_TAG);

    private String shortName;
    private String longName;
    private Asn1Tag valueTag;

    AttributeType(String shortName, String longName, Asn1Tag valueTag) {
      this.shortName = shortName;
      this.longName = longName;
      this.valueTag = valueTag;
    }

  }

  /**
   * Adds Country Name, countryName (C); length must be 2
   *
   * @param country
   * @return X500PrincipalBuilder instance
   */
  public final X500PrincipalBuilder country(String country) {
    // A null country skips the length check and is rejected by addAttribute instead. Length counts
    // UTF-16 units, so "RU" passes and "RUS" throws.
    if (country != null && country.length() != 2) {
      throw new IllegalArgumentException(String.format("{%s} length should be 2 characters", AttributeType.COUNTRY.longName));
    }
    addAttribute(AttributeType.COUNTRY, country);
    return this;
  }

  /**
   * Adds State Or Province name, ST
   *
   * @param stateOrProvince
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder stateOrProvince(String stateOrProvince) {
    addAttribute(AttributeType.STATE, stateOrProvince);
    return this;
  }

  /**
   * Adds Locality Name, localityName (L)
   *
   * @param locality
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder locality(String locality) {
    addAttribute(AttributeType.LOCALITY, locality);
    return this;
  }

  /**
   * Adds Street Address, streetAddress (STREET)
   *
   * @param streetAddress
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder streetAddress(String streetAddress) {
    addAttribute(AttributeType.STREET, streetAddress);
    return this;
  }

  /**
   * Adds Organization Name, organizationName (O)
   *
   * @param organization
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder organization(String organization) {
    addAttribute(AttributeType.ORGANIZATION, organization);
    return this;
  }

  /**
   * Adds Organization Unit Name, organizationUnitName (OU)
   *
   * @param organizationUnit
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder organizationUnit(String organizationUnit) {
    addAttribute(AttributeType.ORGANIZATION_UNIT, organizationUnit);
    return this;
  }

  /**
   * Adds Rank, rankName (T)
   *
   * @param rank
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder rank(String rank) {
    addAttribute(AttributeType.RANK, rank);
    return this;
  }

  /**
   * Adds Common Name, commonName (CN)
   *
   * @param commonName
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder commonName(String commonName) {
    addAttribute(AttributeType.COMMON_NAME, commonName);
    return this;
  }

  /**
   * Adds Given Name, givenName (GIVENNAME)
   *
   * @param givenName
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder givenName(String givenName) {
    addAttribute(AttributeType.GIVEN_NAME, givenName);
    return this;
  }

  /**
   * Adds Surname, surname (SURNAME)
   *
   * @param surname
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder surname(String surname) {
    addAttribute(AttributeType.SURNAME, surname);
    return this;
  }

  /**
   * Adds SNILS, OID = 1.2.643.100.3, SNILS (SNILS)
   *
   * @param SNILS
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder snils(String SNILS) {
    addAttribute(AttributeType.SNILS, SNILS);
    return this;
  }

  /**
   * Adds INN, OID = 1.2.643.3.131.1.1, INN (INN)
   *
   * @param INN
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder inn(String INN) {
    addAttribute(AttributeType.INN, INN);
    return this;
  }

  /**
   * Adds OGRN, OID = 1.2.643.100.1, OGRN (OGRN)
   *
   * @param OGRN
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder ogrn(String OGRN) {
    addAttribute(AttributeType.OGRN, OGRN);
    return this;
  }

  /**
   * Adds Entrepreneur OGRN, OID = 1.2.643.100.5, entrepreneurOGRN
   *
   * @param entrepreneurOGRN
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder entrepreneurOgrn(String entrepreneurOGRN) {
    addAttribute(AttributeType.OGRN_IP, entrepreneurOGRN);
    return this;
  }

  /**
   * Adds kpFSS, OID = 1.2.643.3.141.1.2, kpFSS (kpFSS); length must be 5
   *
   * @param kpFSS
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder kpFss(String kpFSS) {
    // Only the length is checked here; digits are enforced later by checkTagValueAccordance. So
    // "1234" fails here, while "12a45" passes here and fails inside addAttribute.
    if (kpFSS != null && kpFSS.length() != 5) {
      throw new IllegalArgumentException("{kpFSS} should be 5 digits string");
    }
    addAttribute(AttributeType.KP_FSS, kpFSS);
    return this;
  }

  /**
   * Adds rnsFSS, OID = 1.2.643.3.141.1.1, rnsFSS (rnsFSS)
   *
   * @param rnsFSS
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder rnsFSS(String rnsFSS) {
    addAttribute(AttributeType.RNS_FSS, rnsFSS);
    return this;
  }

  /**
   * Adds E-mail Address, email (EMAIL)
   *
   * @param email
   * @return X500PrincipalBuilder
   */
  public final X500PrincipalBuilder email(String email) {
    addAttribute(AttributeType.EMAIL, email);
    return this;
  }

  @Deprecated
  public final X500PrincipalBuilder addCountryName(String countryName) {
    return country(countryName);
  }

  /**
   * Like every add* method, this forwards to the setter, so validation, duplicate rejection and
   * the returned builder are the same.
   */
  public final X500PrincipalBuilder addStateOrProvinceName(String stateOrProvinceName) {
    return stateOrProvince(stateOrProvinceName);
  }

  public final X500PrincipalBuilder addLocalityName(String localityName) {
    return locality(localityName);
  }

  public final X500PrincipalBuilder addStreetAddress(String streetAddress) {
    return streetAddress(streetAddress);
  }

  public final X500PrincipalBuilder addOrganizationName(String organizationName) {
    return organization(organizationName);
  }

  public final X500PrincipalBuilder addOrganizationUnitName(String organizationUnitName) {
    return organizationUnit(organizationUnitName);
  }

  public final X500PrincipalBuilder addRankName(String rankName) {
    return rank(rankName);
  }

  public final X500PrincipalBuilder addCommonName(String commonName) {
    return commonName(commonName);
  }

  public final X500PrincipalBuilder addGivenName(String givenName) {
    return givenName(givenName);
  }

  public final X500PrincipalBuilder addSurname(String surname) {
    return surname(surname);
  }

  public final X500PrincipalBuilder addSNILS(String SNILS) {
    return snils(SNILS);
  }

  public final X500PrincipalBuilder addINN(String INN) {
    return inn(INN);
  }

  public final X500PrincipalBuilder addOGRN(String OGRN) {
    return ogrn(OGRN);
  }

  public final X500PrincipalBuilder addEntrepreneurOGRN(String entrepreneurOGRN) {
    return entrepreneurOgrn(entrepreneurOGRN);
  }

  public final X500PrincipalBuilder addKpFSS(String kpFSS) {
    return kpFss(kpFSS);
  }

  public final X500PrincipalBuilder addRnsFSS(String rnsFSS) {
    return rnsFSS(rnsFSS);
  }

  public final X500PrincipalBuilder addEmail(String email) {
    return email(email);
  }

  /**
   * Constructs X500Principal object from the added attributes; common name is required
   *
   * @return X500Principal instance
   * @see X500Principal
   */
  public final X500Principal build() {
    // Stored values are never null, so a null lookup means the common name was never added; every
    // other attribute is optional.
    if (attributeValueMap.get(AttributeType.COMMON_NAME) == null) {
      throw new IllegalStateException("Call addCommonName(String) method first");
    }
    StringBuilder builder = new StringBuilder();
    for (Map.Entry<AttributeType, String> entry : attributeValueMap.entrySet()) {
      final AttributeType key = entry.getKey();
      final String value = entry.getValue();
      // The separator goes before every pair but the first, so country("RU") followed by
      // commonName("Test") yields C=RU, CN=Test.
      if (builder.length() > 0) {
        builder.append(", ");
      }
      builder.append(key.shortName).append('=').append(value);
    }

    String s = builder.toString();
    // The map is not cleared, so calling build again returns an equal principal. A string the
    // constructor cannot parse makes it throw IllegalArgumentException.
    return new X500Principal(s);
  }

  private void addAttribute(AttributeType type, String value) {
    // This check comes first, so every setter rejects null and "" with the same message before the
    // duplicate check.
    if ((value == null) || (value.isEmpty())) {
      throw new IllegalArgumentException(String.format("{%s} is null or empty string", type.longName));
    }
    // A repeated attribute throws, and the value added first is kept unchanged.
    if (attributeValueMap.get(type) != null) {
      throw new IllegalArgumentException(String.format("{%s} has already been added", type.longName));
    }
    if (type.valueTag == null) {
      boolean needQuote = false;
      for (int i = 0; i < value.length(); i++) {
        for (char c : ESCAPE_CHARACTERS) {
          if (c == value.charAt(i)) {
            needQuote = true;
            break;
          }
        }
        if (needQuote) {
          break;
        }
      }
      if (needQuote) {
        // Backslashes are doubled before quotes are escaped; in the reverse order, a"b would
        // become a\"b and then a\\"b, ending the quoted string early.
        value = value.replace("\\", "\\\\");
        value = value.replace("\"", "\\\"");
        value = "\"" + value + '"';
      }
    } else {
      // attributes with an explicit value tag are written as hex-encoded DER
      checkTagValueAccordance(type.valueTag, value);
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Asn1Writer writer = new Asn1Writer(bos);
        try {
          // getBytes uses the platform default charset.
          writer.writeContent(type.valueTag, value.getBytes());
        } finally {
          try {
            // An exception from close is swallowed so it cannot replace an exception already
            // thrown by writeContent in the try block.
            writer.close();
          } catch (IOException e) {

          }
        }

        final byte[] bytes = bos.toByteArray();
        // In X500Principal string syntax a leading "#" marks the value as hex of its encoded form.
        value = "#" + Hex.encode(bytes);
      } catch (IOException e) {
        // The IOException becomes an unchecked exception that names the attribute type but does
        // not keep the cause.
        throw new IllegalStateException("Cannot write custom attribute: " + type);
      }
    }
    // The stored string is final: quoted, hex or unchanged. build appends it with no further
    // escaping.
    attributeValueMap.put(type, value);
  }

  private void checkTagValueAccordance(Asn1Tag expectedTag, String value) {
    // Only NUMERIC_STRING_TAG is validated, and any other tag passes unchecked. Character.isDigit
    // accepts any Unicode decimal digit, so "123-45" fails at '-' but non-ASCII digits pass. Empty
    // values never get here because addAttribute rejects them first.
    if (Asn1Tags.NUMERIC_STRING_TAG.equals(expectedTag)) {
      for (int i = 0; i < value.length(); i++) {
        final char ch = value.charAt(i);
        if (!Character.isDigit(ch)) {
          throw new IllegalArgumentException(String.format("{%s} character is not digit", Character.toString(ch)));
        }
      }
    }
  }
}
