/*
 * Stores cookie-provider state as line-based UTF-8 files in the app's private storage and reads it
 * back, with each operation run as a task on the actor's dispatcher. The save methods build a
 * versioned text record (a version line, then one field per line, with empty lines for missing
 * values) and pass it to writeValueToFile. The loaders parse the same records by line position and
 * branch on the version line. loadCookieState runs synchronously and merges the B cookie, AO
 * cookie, domains and account identifier files with the current consent defaults into one
 * CookieData. The other readers report through callbacks with status 0.
 */
package ads.cookie;

import android.content.Context;
import android.util.Log;

import com.yahoo.actorkit.Actor;
import com.yahoo.actorkit.Dispatcher;

import common.AccountIdCallback;
import common.BCookieCallback;
import common.BCookieReadCallback;
import common.CookieExpiry;
import privacy.ConsentManager;
import provider.BCookieProvider;
import app.telemetry2.CookieData;
import util.CookieUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DiskCacheActor extends Actor {
  /**
   * Used only to open the account identifiers file. The other readers wrap their streams in an
   * InputStreamReader directly.
   */
  final private Utf8ReaderFactory fileHelper;
  private Context context;
  /**
   * Cached value of the disableBCookie flag. Together with initialized, it is filled on the first
   * loadCookieState call and kept for the life of this actor, so later loads do not see a change
   * to the flag.
   */
  private boolean disableBCookie = false;
  private boolean initialized = false;
  
  /* Get line separator based on the underlying OS */
  private static final String lineSeparator = System.getProperty("line.separator");

  /**
   * The context is needed for every file open and for the consent defaults used by
   * loadCookieState.
   */
  public DiskCacheActor(Dispatcher dispatcher, Context context, Utf8ReaderFactory fileHelper) {
    super("DiskCache Actor", dispatcher);
    this.context = context;
    this.fileHelper = fileHelper;
  }
  
  /**
   * Builds the set of cookie domains from the domains file, one domain per line. Both getDomains
   * and loadCookieState use it.
   */
  private HashSet<String> readDomains() {
    HashSet<String> domains = new HashSet<String>();
    FileInputStream fis = null;
    BufferedReader br = null;
    try {
      fis = context.openFileInput("com.yahoo.data.bcookieprovider.diskcache_file.domains");
      br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
      // Lines are read while the reader reports input ready. Blank or empty lines are skipped, and
      // duplicates collapse in the set.
      while (br.ready()) {
        String domain = br.readLine();
        if (!CookieUtils.isEmpty(domain)) {
          domains.add(domain);
        }
      }
    } catch (RuntimeException e) {
      CookieLog.error("BCookieProvider", "Retrieving domains encountered an exception : " + e.toString());
    } catch (Exception ex) {
      CookieLog.error("BCookieProvider", "Retrieving domains encountered an exception : " + ex.toString());
    } finally {
      // Each stream is closed in its own try, so a failure closing one still lets the other close.
      // Close failures are only logged.
      if (fis != null) {
        try {
          fis.close();
        } catch (Exception ex) {
          CookieLog.error("BCookieProvider", "Closing domains file encountered an exception : " + ex.toString());
        }
      }
      if (br != null) {
        try {
          br.close();
        } catch (Exception ex) {
          CookieLog.error("BCookieProvider", "Closing domain file encountered an exception : " + ex.toString());
        }
      }
    }
    // For a missing or unreadable file, the set holds whatever lines were read before the failure,
    // possibly none. No exception reaches the caller.
    return domains;
  }

  /**
   * Maps a stored numeric source to an AdIdType name. Only 2, 3, 4 and 6 are known; any other id,
   * including 0, -1 and 7, gives an empty string.
   */
  private String sourceNameFor(int sourceId) {
    String name = "";
    switch(sourceId) {
      case 2:
        name = BCookieProvider.AdIdType.ANDROID_ID.toString();
        break;
      case 3:
        name = BCookieProvider.AdIdType.UUID.toString();
        break;
      case 4:
        name = BCookieProvider.AdIdType.ADVERTISER_ID.toString();
        break;
      case 6:
        name = BCookieProvider.AdIdType.AMAZON_ADVERTISER_ID.toString();
        break;
    }
    return name;
  }

  // source name can be converted into id
  private int sourceIdFor(String sourceName) {
    // Inverse of sourceNameFor. Null or empty names, names that are not AdIdType constants, and
    // constants outside the four mapped ones all give -1.
    if(CookieUtils.isEmpty(sourceName)) {
      return -1;
    }

    int sourceId = -1;
    BCookieProvider.AdIdType type;
    try {
      // Matching ignores case: for example, "advertiser_id" becomes ADVERTISER_ID and maps to 4.
      type = BCookieProvider.AdIdType.valueOf(sourceName.toUpperCase());
    } catch (IllegalArgumentException e) {
      return sourceId;
    }
    switch(type) {
      case ANDROID_ID:
        sourceId = 2;
        break;
      case UUID:
        sourceId = 3;
        break;
      case ADVERTISER_ID:
        sourceId = 4;
        break;
      case AMAZON_ADVERTISER_ID:
        sourceId = 6;
        break;
    }
    return sourceId;
  }
  
  private void writeValueToFile(String filename, String value) {
    // An empty or null value is not written, so any existing file keeps its old contents.
    if (CookieUtils.isEmpty(value)) {
      return;
    }
    FileOutputStream fos = null;
    // Failures while opening or writing are swallowed. The caller never learns that a save was
    // lost, but the stream is still closed.
    try {
      // MODE_PRIVATE replaces the file rather than appending, so each save overwrites the whole
      // record.
      fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
      fos.write(value.getBytes("UTF-8"));
    } catch (RuntimeException e) {
      // ignore; don't cache the value
    } catch (Exception e) {
      // ignore; don't cache the value
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ex) {
        }
      }
    }
  }

  /**
   * Reads the domains on the actor's dispatcher and always reports status 0. A missing file gives
   * an empty set.
   */
  protected void getDomains(final BCookieCallback callback) {
    runAsync(new Runnable() {
      public void run() {
        HashSet<String> domains = readDomains();
        callback.onDomainsLoaded(0, domains);
      }
    });
  }

  /**
   * Produces version "1" followed by three lines, with null written as an empty line. For example,
   * ("a", null, "c") gives "1", "a", "", "c", each ending in the platform line separator.
   * readAccountIdentifiers reads that back as "a", "", "c".
   */
  public String buildAccountIdentifiers(String accountIdentifier1, String accountIdentifier2, String accountIdentifier3) {
    StringBuilder string = new StringBuilder();
    string.append("1" + lineSeparator);
    if(accountIdentifier1 != null) {
      string.append(accountIdentifier1);
    } else {
      string.append("");
    }
    string.append(lineSeparator);
    if(accountIdentifier2 != null) {
      string.append(accountIdentifier2);
    } else {
      string.append("");
    }
    string.append(lineSeparator);
    if(accountIdentifier3 != null) {
      string.append(accountIdentifier3);
    } else {
      string.append("");
    }
    string.append(lineSeparator);
    return string.toString();
  }

  /**
   * Blocks until the task has run and returns the merged state. This relies on runSync finishing
   * the task before data[0] is read.
   */
  protected CookieData loadCookieState() {
    // The anonymous Runnable can only capture effectively final locals, so it returns its result
    // through this one-element array.
    final CookieData[] data = new CookieData[1];
    runSync(new Runnable() {
      public void run() {
        // the disableBCookie flag is read only once
        if(!initialized) {
          disableBCookie = CookieUtils.readFlag(context, "disableBCookie");
          initialized = true;
        }
        // The privacy value comes from the current consent defaults on every call. Its cookies are
        // built for each domain in the domains file.
        String privacyCookieValue = PrivacyCookieActor.buildPrivacyString(ConsentManager.getInstance(context).getDefaultParams());
        List<HttpCookie> privacyCookieList = PrivacyCookieActor.buildCookieList(privacyCookieValue, readDomains());

        // read b cookie
        FileInputStream br_input = null;
        BufferedReader br_buffer = null;
        // These defaults are what the caller sees for any field the file lacks or that a failed
        // read leaves unset.
        String directIdentifier = "";
        String guid = "";
        String sharedIdentifier = "";
        String adsIdentifier = "";
        int bcookieSource = -1;
        String bcookieType = "";
        String bcookieSourceName = "";
        String securityId = "";
        String hashedGuid = "";

        try {
          // b cookie file
          br_input = context.openFileInput("com.yahoo.data.bcookieprovider.diskcache_file.bcookie");
          br_buffer = new BufferedReader(new InputStreamReader(br_input, "UTF-8"));
          // An unknown or missing version is only logged. Parsing then goes on as for version 1,
          // reading just the first four field lines.
          String version = br_buffer.readLine();
          if (!"1".equals(version) && !"2".equals(version)&& !"3".equals(version) && !"4".equals(version)) {
            CookieLog.error("BCookieProvider", "B Cookie file's version is not equal to 1 or 2");
          }
          // Positions after the version line are fixed: direct identifier, guid, shared
          // identifier, then numeric source. readLine returns null past the end of the file, so a
          // short file leaves nulls here.
          directIdentifier = br_buffer.readLine();
          guid = br_buffer.readLine();
          sharedIdentifier = br_buffer.readLine();
          try {
            // Integer.parseInt throws NumberFormatException for a null or empty line, so a missing
            // or blank source line leaves bcookieSource at -1.
            bcookieSource = Integer.parseInt(br_buffer.readLine());
            // source 7 marks the disabled b cookie and has no source name here
            if (bcookieSource != 7) {
              bcookieSourceName = sourceNameFor(bcookieSource);
            }
          } catch (NumberFormatException ex) {
            CookieLog.error("BCookieProvider", "Retrieving bcookieSource encountered an exception : " + ex.toString()); 
          }

          // Versions add trailing lines cumulatively. Version 2 adds the ads identifier; version 3
          // adds type and security id; version 4 also adds a stored source name, which replaces
          // the one derived from the number.
          if("4".equals(version)) {
            adsIdentifier = br_buffer.readLine();
            bcookieType = br_buffer.readLine();
            securityId = br_buffer.readLine();
            bcookieSourceName = br_buffer.readLine();
          } else if("3".equals(version)) {
            adsIdentifier = br_buffer.readLine();
            bcookieType = br_buffer.readLine();
            securityId = br_buffer.readLine();
          } else if("2".equals(version)) {
            adsIdentifier = br_buffer.readLine();
          }
        } catch (RuntimeException e) {
          CookieLog.error("BCookieProvider", "Retrieving b cookie encountered an exception : " + e.toString());
        } catch (Exception ex) {
          CookieLog.error("BCookieProvider", "Retrieving b cookie encountered an exception : " + ex.toString());
        } finally {
          if (br_input != null) {
            try {
              br_input.close();
            } catch (Exception ex) {
              CookieLog.error("BCookieProvider", "Closing b cookie file encountered an exception : " + ex.toString());
            }
          }
          if (br_buffer != null) {
            try {
              br_buffer.close();
            } catch (Exception ex) {
              CookieLog.error("BCookieProvider", "Closing b cookie file encountered an exception : " + ex.toString());
            }
          }
        }

        // read aoCookie
        Boolean analyticsOptout = null;
        // The opt-out flags stay null unless the AO file is version 3. There, Boolean.parseBoolean
        // turns a null or non-"true" line into false, so a short file yields false rather than
        // null.
        Boolean additionalOptout = null;
        Boolean secondaryOptout = null;
        String aoValue = "";
        FileInputStream ao_input = null;
        BufferedReader ao_buffer = null;
        try {
          ao_input = context.openFileInput("com.yahoo.data.bcookieprovider.diskcache_file.aocookie");
          ao_buffer = new BufferedReader(new InputStreamReader(ao_input, "UTF-8"));
          String version = ao_buffer.readLine();
          if (!"1".equals(version) && !"2".equals(version) && !"3".equals(version) && !"4".equals(version)) {
            CookieLog.error("BCookieProvider", "AO Cookie file's version is not equal to 1 or 2 or 3");
          }
          // Versions 1, 2 and 4 pass the version check but read no fields, so aoValue stays empty
          // and no AO cookie is made.
          if ("3".equals(version)) {
            aoValue = ao_buffer.readLine();
            analyticsOptout = Boolean.parseBoolean(ao_buffer.readLine());
            additionalOptout = Boolean.parseBoolean(ao_buffer.readLine());
            secondaryOptout = Boolean.parseBoolean(ao_buffer.readLine());
          }
        } catch (RuntimeException e) {
          CookieLog.error("BCookieProvider", "Retrieving ao cookie encountered an exception : " + e.toString());
        } catch (Exception ex) {
          CookieLog.error("BCookieProvider", "Retrieving ao cookie encountered an exception : " + ex.toString());
        } finally {
          if (ao_input != null) {
            try {
              ao_input.close();
            } catch (Exception ex) {
              CookieLog.error("BCookieProvider", "Closing ao cookie file encountered an exception : " + ex.toString());
            }
          }
          if (ao_buffer != null) {
            try {
              ao_buffer.close();
            } catch (Exception ex) {
              CookieLog.error("BCookieProvider", "Closing ao cookie file encountered an exception : " + ex.toString());
            }
          }
        }

        HttpCookie lbcookie = null;
        // No B cookie is created when the stored direct identifier fails the charset check. That
        // also skips the disable override and the source remapping below.
        if(BCookieActor.matchesCookieCharset(directIdentifier)) {
          long bCookieExpiry = CookieExpiry.DEFAULT;
          // With the flag set, the stored identifier and source are replaced. For example, a file
          // with source 4 yields source 7 with the opt-out expiry, while bcookieSourceName keeps
          // the name read or derived from the file.
          if(disableBCookie) {
            directIdentifier = "7eb1i0f3dl5i6";
            bCookieExpiry = CookieExpiry.OPT_OUT;
            bcookieSource = 7;
          } else if (bcookieSource == 7) {
            bcookieSource = sourceIdFor(bcookieSourceName);
          }
          lbcookie = CookieUtils.createCookie("B", directIdentifier, bCookieExpiry);
        }

        HttpCookie laocookie = null;
        // The AO cookie exists only when a version 3 AO file supplied a non-empty value.
        if (!CookieUtils.isEmpty(aoValue)) {
          laocookie = CookieUtils.createCookie("AO", aoValue, CookieExpiry.OPT_OUT);
        }
        
        // build cookie store
        CookieStore cookieStore = null;
        final Context contextFinal = context;
        // The persistent store is used only when both the AO and B cookies exist and the privacy
        // list is non-null. In every other case the CookieData carries an empty store from a new
        // CookieManager.
        if (laocookie != null && lbcookie != null && privacyCookieList != null) {
          CookieCacheStore cookieCacheStore = new CookieCacheStore(contextFinal, laocookie, lbcookie, privacyCookieList);
          // add the AO, B and privacy cookies to the store
          cookieCacheStore.add(null, laocookie);
          cookieCacheStore.add(null, lbcookie);
          for (HttpCookie pCookie : privacyCookieList) {
            cookieCacheStore.add(null, pCookie);
          }
          cookieStore = cookieCacheStore;
        } else {
          cookieStore = (new CookieManager()).getCookieStore();
        }

        //generate hashed guid and add it to CookieData.
        if(!CookieUtils.isEmpty(guid)) {
          hashedGuid = CookieUtils.hash(guid);
        }
        else {
          hashedGuid = "";
        }

        String fpid = "";
        
        String advertiserId = "";
        String amazonAdvertiserId = "";
        String extraId = "";

        // readAccountIdentifiers returns either an empty list or exactly three entries. Entries
        // may be null if the file is short, so the three-entry case is the one that applies when
        // the file was read.
        ArrayList<String> accountIdentifiers = readAccountIdentifiers();
        if (accountIdentifiers != null && accountIdentifiers.size() > 0) {

                int size = accountIdentifiers.size();
                switch (size) {
                     case 1:
                         amazonAdvertiserId = accountIdentifiers.get(0);
                         break;
                     case 2:
                         amazonAdvertiserId = accountIdentifiers.get(0);
                         extraId = accountIdentifiers.get(1);
                         break;
                     case 3:
                         // File order maps entry 0 to amazonAdvertiserId, entry 1 to extraId and
                         // entry 2 to advertiserId, which differs from the parameter order of
                         // saveAccountIdentifiers.
                         amazonAdvertiserId = accountIdentifiers.get(0);
                         extraId = accountIdentifiers.get(1);
                         advertiserId = accountIdentifiers.get(2);
                         break;
                     default:
                         CookieLog.warn("BCookieProvider", "AccountIdentifiers size is greater than 3.");
                         break;
                }
        }

        // The AO opt-out flags may be null here, which distinguishes "no version 3 AO file" from
        // an explicit false.
        data[0] = new CookieData(lbcookie, laocookie, secondaryOptout, fpid, analyticsOptout, guid, hashedGuid, adsIdentifier, bcookieType, securityId, sharedIdentifier, bcookieSourceName, bcookieSource, additionalOptout, "", amazonAdvertiserId, advertiserId, extraId, null, privacyCookieValue, cookieStore);
      }
    });
    // Holds null only if the task did not run before runSync returned.
    return data[0];
  }

  /**
   * Writes version "4" and then eight fields, one per line, in the order appended below, which is
   * the order loadCookieState and readBCookie read them in. Null fields and a source of 0 become
   * empty lines, so every field keeps its line position.
   */
  protected void saveBCookie(
      final String advertiserId,
      final String amazonAdvertiserId,
      final String bcookieSourceName,
      final String bcookieType,
      final String securityId,
      final int bcookieSource,
      final String sharedIdentifier,
      final String adsIdentifier
  ) {
    runAsync(new Runnable() {
      public void run() {
        StringBuilder data = new StringBuilder();
        data.append("4");
        data.append(lineSeparator);

        if(advertiserId != null) {
          data.append(advertiserId);
        }
        data.append(lineSeparator);

        if(amazonAdvertiserId != null) {
          data.append(amazonAdvertiserId);
        }
        data.append(lineSeparator);

        if(sharedIdentifier != null) {
          data.append(sharedIdentifier);
        }
        data.append(lineSeparator);

        // A source of 0 becomes an empty line. The loaders cannot parse it as an integer, so it
        // reads back as -1 in loadCookieState and 0 in readBCookie.
        if(bcookieSource != 0) {
          data.append(bcookieSource);
        }
        data.append(lineSeparator);

        if(adsIdentifier != null) {
          data.append(adsIdentifier);
        }
        data.append(lineSeparator);

        if(bcookieType != null) {
          data.append(bcookieType);
        }
        data.append(lineSeparator);

        if(securityId != null) {
          data.append(securityId);
        }
        data.append(lineSeparator);

        if(bcookieSourceName != null) {
          data.append(bcookieSourceName);
        }
        data.append(lineSeparator);

        // The whole record replaces the previous B cookie file. A failed write leaves the old file
        // or none.
        writeValueToFile("com.yahoo.data.bcookieprovider.diskcache_file.bcookie", data.toString());
      }
    });
  }

  /**
   * Writes version "3" and four lines in parameter order, with each null as an empty line.
   * loadCookieState reads a version 3 AO file as a value line followed by three lines parsed with
   * Boolean.parseBoolean.
   */
  protected void saveAOCookie(
      final String advertiserId,
      final String amazonAdvertiserId,
      final String extraId,
      final String bcookieType
  ) {
    runAsync(new Runnable() {
      public void run() {
        StringBuilder data = new StringBuilder();
        data.append("3");
        data.append(lineSeparator);

        if(advertiserId != null) {
          data.append(advertiserId);
        }
        data.append(lineSeparator);

        if(amazonAdvertiserId != null) {
          data.append(amazonAdvertiserId);
        }
        data.append(lineSeparator);

        if(extraId != null) {
          data.append(extraId);
        }
        data.append(lineSeparator);

        if(bcookieType != null) {
          data.append(bcookieType);
        }
        data.append(lineSeparator);

        writeValueToFile("com.yahoo.data.bcookieprovider.diskcache_file.aocookie", data.toString());
      }
    });
  }

  /**
   * Builds the version 1 record on the dispatcher thread and overwrites the account identifiers
   * file. Nulls become empty lines, which read back as empty strings.
   */
  public void saveAccountIdentifiers(
      final String accountIdentifier1,
      final String accountIdentifier2,
      final String accountIdentifier3
  ) {
    runAsync(new Runnable() {
      public void run() {
        writeValueToFile("com.yahoo.data.bcookieprovider.diskcache_file.account_identifiers", buildAccountIdentifiers(accountIdentifier1, accountIdentifier2, accountIdentifier3));
      }
    });
  }

  /**
   * Reports the stored B cookie fields without applying the disable flag or building cookies. The
   * status passed to the callback is always 0.
   */
  protected void readBCookie(final BCookieReadCallback callback) {
    runAsync(new Runnable() {
      public void run() {
        // read file
        FileInputStream br_input = null;
        BufferedReader br_buffer = null;
        String directIdentifier = "";
        String securityIdentifier = "";
        String sharedIdentifier = "";
        String adsIdentifier = "";
        String bcookieSourceName = "";
        // Unlike loadCookieState, a missing or unparsable source is reported as 0 here, not -1.
        int bcookieSource = 0;

        try {
          br_input = context.openFileInput("com.yahoo.data.bcookieprovider.diskcache_file.bcookie");
          br_buffer = new BufferedReader(new InputStreamReader(br_input, "UTF-8"));
          String version = br_buffer.readLine();
          if (!"1".equals(version) && !"2".equals(version) && !"3".equals(version) && !"4".equals(version)) {
            CookieLog.error("BCookieProvider", "B Cookie file's version is not equal to 1 or 2");
          }
          directIdentifier = br_buffer.readLine();
          // the guid line is not reported here
          br_buffer.readLine();
          sharedIdentifier = br_buffer.readLine();
          try {
            bcookieSource = Integer.parseInt(br_buffer.readLine());
            if (bcookieSource != 7) {
              bcookieSourceName = sourceNameFor(bcookieSource);
            }
          } catch (NumberFormatException e) {
            // an unparsable source is reported as 0
          }

          if ("4".equals(version)) {
            // The version branches mirror loadCookieState, so both readers stay aligned with the
            // line positions that saveBCookie writes.
            adsIdentifier = br_buffer.readLine();
            // The type line is read and discarded; the security id follows it and the source-name
            // line that version 4 stores last.
            br_buffer.readLine();
            securityIdentifier = br_buffer.readLine();
            bcookieSourceName = br_buffer.readLine();
          } else if ("3".equals(version)) {
            adsIdentifier = br_buffer.readLine();
            // The type line is skipped for version 3 as well, and the security id follows it;
            // nothing follows them.
            br_buffer.readLine();
            securityIdentifier = br_buffer.readLine();
          } else if ("2".equals(version)) {
            adsIdentifier = br_buffer.readLine();
          }
        } catch (RuntimeException e) {
          CookieLog.error("BCookieProvider", "Retrieving b cookie encountered an exception : " + e.toString());
        } catch (Exception ex) {
          CookieLog.error("BCookieProvider", "Retrieving b cookie encountered an exception : " + ex.toString());
        } finally {
          if (br_input != null) {
            try {
              br_input.close();
            } catch (Exception ex) {
              CookieLog.error("BCookieProvider", "Closing b cookie file encountered an exception : " + ex.toString());
            }
          }
          if (br_buffer != null) {
            try {
              br_buffer.close();
            } catch (Exception ex) {
              CookieLog.error("BCookieProvider", "Closing b cookie file encountered an exception : " + ex.toString());
            }
          }
        }
        // Fields start as empty strings, but any readLine past the end of the file stores null. A
        // callback can therefore receive nulls for a short file, and empty strings when the file
        // is missing.
        callback.onBCookieLoaded(0, directIdentifier, bcookieSource, securityIdentifier, bcookieSourceName, sharedIdentifier, adsIdentifier);
      }
    });
  }

  /**
   * Always reports status 0. When the file is missing or unreadable, all three identifiers are
   * empty strings.
   */
  protected void getAccountIdentifiers(final AccountIdCallback callback) {
    runAsync(new Runnable() {
      public void run() {
        ArrayList<String> accountIdentifiers = readAccountIdentifiers();
        String accountIdentifier1 = "";
        String accountIdentifier2 = "";
        String accountIdentifier3 = "";

        // The list is empty or has exactly three entries, so either all three values come from the
        // file or none do.
        if (accountIdentifiers != null && accountIdentifiers.size() > 0) {
                int size = accountIdentifiers.size();
                switch (size) {
                    case 1:
                        accountIdentifier1 = accountIdentifiers.get(0);
                        break;
                    case 2:
                        accountIdentifier1 = accountIdentifiers.get(0);
                        accountIdentifier2 = accountIdentifiers.get(1);
                        break;
                    case 3:
                        accountIdentifier1 = accountIdentifiers.get(0);
                        accountIdentifier2 = accountIdentifiers.get(1);
                        accountIdentifier3 = accountIdentifiers.get(2);
                        break;
                    default:
                        CookieLog.warn("BCookieProvider", "AccountIdentifiers size is greater than 3.");
                        break;
                }
        }
        callback.onAccountIdentifiersLoaded(0, accountIdentifier1, accountIdentifier2, accountIdentifier3);
      }
    });
  }

  /**
   * Reads the version 1 record written by saveAccountIdentifiers. A missing or unreadable file
   * gives an empty list, never null.
   */
  public ArrayList<String> readAccountIdentifiers() {
    ArrayList<String> accountIdentifiers = new ArrayList<String>();
    FileInputStream input = null;
    BufferedReader buffer = null;
    try {
      input = context.openFileInput("com.yahoo.data.bcookieprovider.diskcache_file.account_identifiers");
      buffer = fileHelper.openUtf8Reader(input);
      String version = buffer.readLine();

      // A mismatched version is only logged at debug level, and the three following lines are
      // still read as identifiers.
      if (!"1".equals(version)) {
        Log.d("BCookieProvider", "Account Identifier File version mismatch");
      }
      String accountIdentifier1 = buffer.readLine();
      String accountIdentifier2 = buffer.readLine();
      String accountIdentifier3 = buffer.readLine();

      // All three entries are added together after every read succeeds. A failure part-way leaves
      // the list empty, while lines past the end of the file are added as null.
      accountIdentifiers.add(accountIdentifier1);
      accountIdentifiers.add(accountIdentifier2);
      accountIdentifiers.add(accountIdentifier3);
    } catch (Exception ex) {
      // an unreadable file gives an empty list
    } finally {
      // Closing input and buffer
      if (input != null) {
        try {
          input.close();
        } catch (Exception ex1) {
          CookieLog.error("BCookieProvider", "Closing Account Identifier file encountered an exception : " + ex1.toString());
        }
      }
      if (buffer != null) {
        try {
          buffer.close();
        } catch (Exception ex2) {
          CookieLog.error("BCookieProvider", "Closing Account Identifier file encountered an exception : " + ex2.toString());
        }
      }
    }
    return accountIdentifiers;
  }

}
