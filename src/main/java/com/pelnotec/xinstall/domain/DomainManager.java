/*
 * Picks the host the SDK talks to by probing candidate domains with an HTTP health check and
 * keeping the first that answers 200. checkDomains walks the candidates in a fixed order under
 * checkLock. For each candidate, tryDomain records the probe once per round in checkedDomains and
 * queues its outcome in results, which callers empty with drainResults and may pass to
 * reportFailedDomains. The chosen domain is pushed to DomainProvider and persisted under
 * "last_used_domain", and domains pulled from the CDN are persisted under "online_domains" for
 * later rounds. A round runs only after reset() clears checkDone, and setBaseDomain should come
 * first because every probe URL starts with that value.
 */
package com.pelnotec.xinstall.domain;

import android.text.TextUtils;
import android.util.Base64;

import com.pelnotec.xinstall.core.util.CacheStore;
import com.pelnotec.xinstall.core.util.SdkLogger;
import com.pelnotec.xinstall.core.util.StoreType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 域名管理器
 * 负责域名的获取、缓存和更新
 */
public final class DomainManager {

    /**
     * Guards a check round and checkedDomains; results has its own lock, so drainResults does not
     * wait behind network probes.
     */
    private static final Object checkLock = new Object();
    private static final Object resultLock = new Object();
    /**
     * Outcomes appended by addResult, at most one per domain, until drainResults takes them.
     */
    private static final List<DomainCheckResult> results = new LinkedList<>();
    /**
     * Domains already probed in the current round; cleared by reset() so the next round can try
     * them again.
     */
    private static final Set<String> checkedDomains = new HashSet<>();

    // 为 true 时表示无需再检查域名，reset() 后重新允许检查
    public static volatile boolean checkDone = true;
    private static String baseDomain;
    /**
     * Counts rounds that actually probed. Once it reaches 2, later rounds only set checkDone, and
     * reset() does not clear it.
     */
    private static int retryCount = 0;

    static {
        // Runs on first use of the class, so DomainProvider has a domain before any check: the
        // persisted one, or the default when the cache is empty or unreadable (loadLastUsedDomain
        // returns null on error).
        String lastDomain = loadLastUsedDomain();
        DomainProvider.setDomain(TextUtils.isEmpty(lastDomain) ? DomainProvider.getDefaultDomain() : lastDomain);
    }

    public static String getDomain() {
        return DomainProvider.getDomain();
    }

    /**
     * Copies and empties the queue in one locked step, so each result is handed out once and the
     * copy can be used without holding the lock.
     */
    public static List<DomainCheckResult> drainResults() {
        synchronized (resultLock) {
            List<DomainCheckResult> snapshot = new ArrayList<>(results);
            results.clear();
            return snapshot;
        }
    }

    /**
     * Double-checked: the first test skips locking when no round is pending, and the second stops
     * a thread that waited on the lock from repeating a round another thread just ran.
     */
    public static void checkDomains() {
        if (checkDone) return;
        synchronized (checkLock) {
            if (checkDone) return;
            // Set before probing so callers arriving during or after this round return at once
            // instead of probing again.
            checkDone = true;
            if (retryCount >= 2) {
                checkDone = true;
            } else {
                // Counted before probing. The && chain below stops at the first tryDomain that
                // succeeds, so the CDN request is made only when every earlier candidate failed.
                retryCount++;

                // 1. 上次使用的域名
                if (!tryDomain(loadLastUsedDomain())
                        // 2. 缓存有效的线上域名
                        && !tryDomains(loadOnlineDomains())
                        // 3. 默认线上域名
                        && !tryDomain(DomainProvider.getDefaultDomain())
                        // 4. 内置域名列表
                        && !tryDomains(Arrays.asList(DomainProvider.getBuiltInDomains()))
                        // 5. CDN拉取的新域名
                        && !tryDomains(fetchCdnDomains())) {
                    // 6. 全部失败时重置域名并保存
                    DomainProvider.useDefaultDomain();
                    // Reached only when every candidate failed; saving the default makes it the
                    // first candidate of the next round.
                    saveLastUsedDomain(DomainProvider.getDomain());
                }
            }
            // Wakes any thread waiting on checkLock for the round to finish; it runs on both
            // branches.
            checkLock.notifyAll();
        }
    }

    /**
     * Stops at the first domain that passes; a null or empty list yields false without probing.
     */
    private static boolean tryDomains(List<String> domains) {
        if (domains == null || domains.isEmpty()) return false;
        for (String domain : domains) {
            if (tryDomain(domain)) return true;
        }
        return false;
    }

    /**
     * Marks the domain checked before probing. A domain that fails, or appears in several sources
     * such as last used and default, is therefore probed at most once per round.
     */
    private static boolean tryDomain(String domain) {
        if (domain == null || TextUtils.isEmpty(domain)) return false;
        if (checkedDomains.contains(domain)) return false;
        checkedDomains.add(domain);

        // On success the domain becomes current and is persisted before the result is queued.
        if (checkHealth(domain)) {
            DomainProvider.setDomain(domain);
            saveLastUsedDomain(domain);
            addResult(domain, DomainStatus.SUCCESS);
            return true;
        } else {
            addResult(domain, DomainStatus.FAILED);
        }
        return false;
    }

    /**
     * Sends only FAILED entries, shaped as {"domainInfoList":[{"domain":...,"status":0}]}, with
     * the current time in milliseconds. Nothing is sent when there are none, and any error,
     * including a null list, is swallowed.
     */
    public static void reportFailedDomains(String apiKey,
                                           List<DomainCheckResult> checkResults, IdentityHashMap<String, String> data) {
        try {
            List<Map<String, Object>> failed = new ArrayList<>();
            for (DomainCheckResult result : checkResults) {
                if (result != null && result.status == DomainStatus.FAILED) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("domain", result.domain);
                    map.put("status", result.status.code);
                    failed.add(map);
                }
            }
            if (!failed.isEmpty()) {
                JSONObject resultParam = new JSONObject();
                resultParam.put("domainInfoList", new JSONArray(failed));
                String resultValue = resultParam.toString();
                // The reporter is switched out of async mode before this report.
                DomainReporter.setAsync(false);
                DomainReporter.report(apiKey, data, resultValue, String.valueOf(System.currentTimeMillis()));
            }
        } catch (Throwable ignored) { }
    }

    private static boolean checkHealth(String domain) {
        if (TextUtils.isEmpty(domain)) return false;
        try {
            String urlStr = baseDomain + "." + domain + "/xinstall/app/check/health";
            if (!urlStr.startsWith("http")) urlStr = "https://" + urlStr;
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "XInstall-SDK");
            try {
                // Only status 200 counts as healthy, and the connection is released either way.
                return conn.getResponseCode() == 200;
            } finally {
                conn.disconnect();
            }
        } catch (Exception ignored) {
            // 健康检查失败，继续尝试下一个域名
        }
        // Malformed URLs, 5-second timeouts and I/O errors all end here as unhealthy.
        return false;
    }

    /**
     * Returns null when nothing is cached or the store throws, and tryDomain treats null as no
     * candidate.
     */
    private static String loadLastUsedDomain() {
        try {
            CacheStore cache = CacheStore.getInstance(StoreType.DEFAULT, "Xinstall");
            return cache.get("last_used_domain");
        } catch (Exception e) {
            SdkLogger.error("获取上次使用域名失败: " + e.getMessage());
        }
        return null;
    }

    private static void saveLastUsedDomain(String domain) {
        try {
            CacheStore cache = CacheStore.getInstance(StoreType.DEFAULT, "Xinstall");
            // Stored with an expiry of 24*60*60 = 86400 and refreshed by every successful probe or
            // fallback.
            cache.put("last_used_domain", domain, 24 * 60 * 60);
        } catch (Exception e) {
            SdkLogger.error("保存上次使用域名失败: " + e.getMessage());
        }
    }

    private static List<String> loadOnlineDomains() {
        try {
            CacheStore cache = CacheStore.getInstance(StoreType.DEFAULT, "Xinstall");
            String cached = cache.get("online_domains");
            if (!TextUtils.isEmpty(cached)) {
                // Entries are not trimmed here; parseDomains already trimmed them before
                // cacheOnlineDomains joined them.
                return Arrays.asList(cached.split(","));
            }
        } catch (Exception e) {
            SdkLogger.error("获取缓存的线上域名失败: " + e.getMessage());
        }
        // An empty list on a miss or an error, which tryDomains treats as no candidates.
        return new ArrayList<>();
    }

    /**
     * Joins with commas, e.g. [a.com, b.com] becomes "a.com,b.com", the format loadOnlineDomains
     * splits. An empty list stores an empty string, which loadOnlineDomains reads as a miss.
     */
    private static void cacheOnlineDomains(List<String> domains) {
        try {
            CacheStore cache = CacheStore.getInstance(StoreType.DEFAULT, "Xinstall");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < domains.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(domains.get(i));
            }
            cache.put("online_domains", sb.toString(), 24 * 60 * 60);
        } catch (Exception e) {
            SdkLogger.error("缓存线上域名失败: " + e.getMessage());
        }
    }

    /**
     * Used only as the last fallback. Body lines are joined without separators before decoding, so
     * line breaks are dropped; a non-200 status, any error or an empty decode yields an empty
     * list.
     */
    private static List<String> fetchCdnDomains() {
        try {
            String cdnUrl = DomainProvider.getCdnUrl();
            URL url = new URL(cdnUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "XInstall-SDK");

            // A non-200 status skips reading and disconnects in the else branch.
            if (conn.getResponseCode() == 200) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    // Disconnects after reading whether or not reading threw.
                    conn.disconnect();
                }

                // 解码混淆的base64文本
                String decoded = decodeDomainList(sb.toString());
                if (!TextUtils.isEmpty(decoded)) {
                    List<String> domains = parseDomains(decoded);
                    // Persisted so a later round can try these domains from the cache without a
                    // CDN request.
                    cacheOnlineDomains(domains);
                    return domains;
                }
            } else {
                conn.disconnect();
            }
        } catch (Exception e) {
            SdkLogger.error("从CDN获取域名失败: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * 解码域名列表的base64
     */
    private static String decodeDomainList(String encoded) {
        try {
            // Needs more than six characters: the first six are dropped and the rest is standard
            // Base64 decoded as UTF-8. Example: a 10-character body leaves 4 Base64 characters,
            // which give 3 bytes. Short or bad input returns null.
            if (!TextUtils.isEmpty(encoded) && encoded.length() > 6) {
                String base64 = encoded.substring(6);
                byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
                String decoded = new String(decodedBytes, "UTF-8");
                SdkLogger.info("成功解码混淆的base64文本");
                return decoded;
            } else {
                SdkLogger.error("混淆文本长度不足，无法解码");
                return null;
            }
        } catch (Exception e) {
            SdkLogger.error("解码混淆base64失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Splits on commas, trims each entry and drops blanks, e.g. " a.com, ,b.com" gives [a.com,
     * b.com]; empty input gives an empty list.
     */
    private static List<String> parseDomains(String domainsStr) {
        List<String> domains = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(domainsStr)) {
                String[] parts = domainsStr.split(",");
                for (String part : parts) {
                    String domain = part.trim();
                    if (!TextUtils.isEmpty(domain)) {
                        domains.add(domain);
                    }
                }
            }
        } catch (Exception e) {
            SdkLogger.error("解析域名字符串失败: " + e.getMessage());
        }
        return domains;
    }

    /**
     * Keeps only the first outcome per domain until drained, so a later status for the same domain
     * is ignored. Blank domains are skipped and any error is swallowed.
     */
    private static void addResult(String domain, DomainStatus status) {
        try {
            if (!TextUtils.isEmpty(domain)) {
                synchronized (resultLock) {
                    // Linear scan; the queue holds at most one entry per domain seen since the
                    // last drain.
                    for (DomainCheckResult result : results) {
                        if (domain.equals(result.domain)) return;
                    }
                    results.add(new DomainCheckResult(domain, status));
                }
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Prefixed to the host of every health-check URL, so it must be set before a round starts.
     */
    public static void setBaseDomain(String baseDomain) {
        DomainManager.baseDomain = baseDomain;
    }

    /**
     * 重置域名检查状态
     */
    public static void reset() {
        // Lets the next checkDomains call run a new round that may probe every domain again. It
        // holds checkLock, so it cannot clear checkedDomains in the middle of a round.
        synchronized (checkLock) {
            checkDone = false;
            checkedDomains.clear();
        }
    }
}
