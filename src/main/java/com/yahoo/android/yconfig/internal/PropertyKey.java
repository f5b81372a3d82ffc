package com.yahoo.android.yconfig.internal;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * PropertyKey.
 */
public class PropertyKey {

  /**
   * Serialized name of domain.
   */
  @SerializedName(value = "domain")
  private final String domain;

  /**
   * Serialized name of key.
   */
  @SerializedName(value = "key")
  private final String key;

  /**
   * Constructor for final domain and key.
   *
   * @param domain the domain, not null
   * @param key    the key, not null
   */
  public PropertyKey(final String domain, final String key) {
    if (domain == null || key == null) {
      throw new NullPointerException("Domain or key is null");
    }
    this.domain = domain;
    this.key = key;
  }

  /**
   * Parse a key of the form "{domain}:{key}".
   *
   * @param prop the property string
   * @return the parsed key
   */
  public static final PropertyKey parse(final String prop) {
    if (TextUtils.isEmpty(prop)) {
      throw new IllegalArgumentException("Invalid property: " + prop);
    }
    final String domain;
    final String key;
    // Splits at the first colon, so "a:b:c" gives domain "a" and key "b:c", and "a:" gives an
    // empty key. With no colon, or a colon at index 0, the domain is null and the constructor
    // throws NullPointerException.
    final int index = prop.indexOf(':');
    domain = index > 0 ? prop.substring(0, index) : null;
    key = index < 0 ? prop :
        prop.substring(index + 1);
    return new PropertyKey(domain, key);
  }

  public String getDomain() {
    return domain;
  }

  public String getKey() {
    return key;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PropertyKey)) {
      return false;
    }
    PropertyKey rhs = (PropertyKey) o;
    if (!domain.equals(rhs.domain)) {
      return false;
    }
    if (!key.equals(rhs.key)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // This matches equals, but a swapped pair such as ("a","b") and ("b","a") gets the same hash.
    return domain.hashCode() + key.hashCode();
  }

  @Override
  public String toString() {
    // The output parses back to an equal key only when the domain is non-empty and holds no colon.
    final int estimatedLength = domain.length() + key.length() + 1;
    final StringBuilder sb = new StringBuilder(estimatedLength);
    sb.append(domain);
    sb.append(':');
    sb.append(key);
    return sb.toString();
  }
}
