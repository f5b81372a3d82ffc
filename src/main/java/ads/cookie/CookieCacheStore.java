/*
 * Implements java.net.CookieStore over the in-memory store of a new CookieManager. The store is
 * filled from the cookies a CookieProvider returns, and reads go through the actor's run methods.
 * The constructor either starts an asynchronous load of every stored cookie or, when there is no
 * provider, calls i() on the deferred queue at once. Until the load finishes, loaded is false and
 * get asks the provider synchronously for the one URL, adding the constructor's fixed cookies for
 * matching hosts. Once loaded, get reads platformStore. getCookies, getURIs, remove and removeAll
 * run through the deferred queue.
 */
package ads.cookie;

import app.telemetry2.CookieData;
import acookie.CookieProvider;
import acookie.CookieSetCallback;
import acookie.NullableCookieCallback;

import android.content.Context;
import android.os.ConditionVariable;
import android.util.Log;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CookieCacheStore extends com.yahoo.actorkit.a_2 implements CookieStore {
    private Context context;
    /**
     * Volatile because it is written inside the load callback's runnable and read inside get's
     * runnable. It becomes true only after every stored cookie has been copied into platformStore.
     */
    private volatile boolean loaded = false;
    private HttpCookie primaryCookie;
    private HttpCookie secondaryCookie;
    private com.yahoo.actorkit.a_2.a_3 deferredQueue;
    /**
     * Starts empty and is filled by loadStoredCookies and add. It is the only store that the
     * deferred-queue methods read or change.
     */
    private CookieStore platformStore;
    private List<HttpCookie> extraCookies;
    private CookieProvider cookieProvider;

    public CookieCacheStore(Context context, HttpCookie primaryCookie, HttpCookie secondaryCookie,
                            List<HttpCookie> extraCookies) {
        super("BCookieCacheStore Actor",
              new com.yahoo.actorkit.b_2("Executor queue for BCookieCacheStore", 30));

        this.context = context;
        this.primaryCookie = primaryCookie;
        this.secondaryCookie = secondaryCookie;
        this.extraCookies = extraCookies;
        this.deferredQueue = this.createDeferredQueue("BCookieCacheStore deferred queue");

        this.platformStore = (new CookieManager()).getCookieStore();
        this.cookieProvider = CookieProvider.getInstance7(this.context);

        // With no provider nothing is ever loaded, so i() is called right away and loaded stays
        // false for the life of the store. get then falls back to fetchCookieBlocking, which
        // returns null, leaving only the fixed cookies for matching hosts.
        if (this.cookieProvider != null) {
            this.loadStoredCookies();
        } else {
            this.deferredQueue.i();
        }
    }

    /**
     * Load the stored cookies into the cache.
     */
    private void loadStoredCookies() {
        final CookieCacheStore store = this;

        this.runAsync(new Runnable() {
            @Override public void run() {
                // The provider's callback hops back onto this actor with store.runAsync, so
                // platformStore and loaded are changed from the actor's runnable rather than from
                // the thread the provider calls back on.
                cookieProvider.getAllCookies(new CookieSetCallback() {
                    @Override public void onCookiesLoaded(final Set<CookieData> cookies) {
                        store.runAsync(new Runnable() {
                            @Override public void run() {
                                // Copying into a HashSet drops entries that compare equal, so each
                                // distinct CookieData is added once; each one contributes up to
                                // three cookies.
                                Set<CookieData> cookieSet = new HashSet<CookieData>();
                                cookieSet.addAll(cookies);

                                for (CookieData cookie : cookieSet) {
                                    HttpCookie anoid = cookie.getAnoidCookie();
                                    HttpCookie exuid = cookie.getExuidCookie();

                                    if (anoid != null) {
                                        // CookieStore.add accepts a null URI, and the cookie is
                                        // then kept without an associated URI.
                                        platformStore.add(null, anoid);
                                    }
                                    if (exuid != null) {
                                        platformStore.add(null, exuid);
                                    }

                                    String a1sCookie = cookie.getA1SCookieString();
                                    try {
                                        // HttpCookie.parse throws IllegalArgumentException for a
                                        // malformed string and NullPointerException for a null
                                        // one. Both are logged and only this entry's A1S cookie is
                                        // skipped; from a valid string only the first parsed
                                        // cookie is kept.
                                        List<HttpCookie> a1sCookieList = HttpCookie.parse(a1sCookie);
                                        if (!a1sCookieList.isEmpty()) {
                                            platformStore.add(null,
                                                              a1sCookieList.get(0));
                                        }
                                    } catch (IllegalArgumentException e) {
                                        Log.d("BCookieProvider", "Invalid A1SCookie string");
                                    } catch (NullPointerException npe) {
                                        Log.d("BCookieProvider", "A1SCookie string is null");
                                    }
                                }

                                // Besides the constructor's no-provider branch, this is the only
                                // place i() is called. loaded is set after it, once every cookie
                                // is already in platformStore.
                                deferredQueue.i();
                                loaded = true;
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Retrieve a specific cookie synchronously.
     */
    private CookieData fetchCookieBlocking(URI uri) {
        final ConditionVariable condition = new ConditionVariable();
        // The one-element array lets the anonymous callback hand back its result, since a captured
        // local must be final.
        final CookieData[] cookieHolder = { null };

        if (this.cookieProvider == null) {
            return null;
        }

        this.cookieProvider.fetchCookieForUrl(uri.toString(), new NullableCookieCallback() {
            @Override public void onACookieReady(CookieData cookie) {
                cookieHolder[0] = cookie;
                condition.open();
            }
        });

        // Blocks the calling thread until onACookieReady opens the condition. A null delivered by
        // the callback is returned as is.
        condition.block();

        return cookieHolder[0];
    }

    /**
     * Queues the addition on the actor and returns without waiting for it.
     */
    @Override
    public void add(final URI uri, final HttpCookie httpCookie) {
        final CookieCacheStore store = this;

        store.runAsync(new Runnable() {
            @Override
            public void run() {
                platformStore.add(uri, httpCookie);
            }
        });
    }

    @Override
    public List<HttpCookie> get(final URI uri) {
        final List<HttpCookie> result = new ArrayList<HttpCookie>();

        // A URI with no host, such as a relative URI, gets an empty list without touching the
        // actor.
        if (uri == null || uri.getHost() == null) {
            return new ArrayList<HttpCookie>();
        }

        // result is filled inside the runnable and returned after runSync returns.
        this.runSync(new Runnable() {
            @Override public void run() {
                // Once loaded, the answer is a copy of what platformStore matches for the URI; the
                // fixed constructor cookies are not added in this branch.
                if (loaded) {
                    result.addAll(platformStore.get(uri));
                } else {
                    // Before loading finishes, each get makes a synchronous provider round trip
                    // for this URL and builds the same up to three cookies that loadStoredCookies
                    // would.
                    CookieData cookie = fetchCookieBlocking(uri);

                    if (cookie != null) {
                        HttpCookie anoid = cookie.getAnoidCookie();
                        HttpCookie exuid = cookie.getExuidCookie();

                        if (anoid != null) {
                            result.add(anoid);
                        }
                        if (exuid != null) {
                            result.add(exuid);
                        }

                        String a1sCookie = cookie.getA1SCookieString();
                        try {
                            List<HttpCookie> a1sCookieList = HttpCookie.parse(a1sCookie);
                            if (!a1sCookieList.isEmpty()) {
                                result.add(a1sCookieList.get(0));
                            }
                        } catch (IllegalArgumentException e) {
                            Log.d("BCookieProvider", "Invalid A1SCookie string");
                        } catch (NullPointerException npe) {
                            Log.d("BCookieProvider", "A1SCookie string is null");
                        }
                    }

                    // A suffix match, so only hosts under this domain receive the fixed
                    // cookies.
                    if (uri.getHost().endsWith(".service.example")) {
                        // Example: host api.service.example passes the suffix test, but
                        // service.example does not because it lacks the leading dot. Expired fixed
                        // cookies are left out, while extraCookies are added with no expiry check.
                        if (primaryCookie != null && !primaryCookie.hasExpired()) {
                            result.add(primaryCookie);
                        }
                        if (secondaryCookie != null && !secondaryCookie.hasExpired()) {
                            result.add(secondaryCookie);
                        }
                        if (extraCookies != null) {
                            result.addAll(extraCookies);
                        }
                    }
                }
            }
        });

        return result;
    }

    @Override
    public List<HttpCookie> getCookies() {
        final List<HttpCookie> result = new ArrayList<HttpCookie>();

        // Runs on the deferred queue rather than the actor, as getURIs, remove and removeAll do;
        // result is filled there and returned afterwards.
        this.deferredQueue.runSync(new Runnable() {
            @Override public void run() {
                result.addAll(platformStore.getCookies());
            }
        });

        return result;
    }

    @Override
    public List<URI> getURIs() {
        final List<URI> result = new ArrayList<URI>();

        this.deferredQueue.runSync(new Runnable() {
            @Override public void run() {
                result.addAll(platformStore.getURIs());
            }
        });

        return result;
    }

    @Override
    public boolean remove(final URI uri, final HttpCookie httpCookie) {
        // A one-element array carries platformStore.remove's boolean out of the runnable.
        final boolean[] removed = new boolean[1];
        this.deferredQueue.runSync(new Runnable() {
            @Override public void run() {
                removed[0] = platformStore.remove(uri, httpCookie);
            }
        });

        return removed[0];
    }

    @Override
    public boolean removeAll() {
        final boolean[] removed = new boolean[1];
        this.deferredQueue.runSync(new Runnable() {
            @Override public void run() {
                removed[0] = platformStore.removeAll();
            }
        });

        return removed[0];
    }
}
