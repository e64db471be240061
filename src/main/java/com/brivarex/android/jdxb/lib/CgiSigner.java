/*
 * Builds a query string signed with a multiplicative string hash.
 */
package com.brivarex.android.jdxb.lib;

public class CgiSigner {
    public static long cgiBKDRHash(String data) {
        long ret = 0;
        for (int i = 0, len = data.length(); i < len; ++i)
            ret = ret * Constants.PRODUCT_ID + (long)data.charAt(i);
        return ret & 0x7fffffffL;
    }

    public static String cgiSignQueryString(String pid) {
        StringBuilder query_str = new StringBuilder();
        query_str.append("pid=");
        query_str.append(pid);

        long ret = cgiBKDRHash(query_str.toString());
        query_str.append("&t=");
        query_str.append(String.valueOf(ret));

        // s hashes "pid=X&t=T", so it covers both the pid and t.
        ret = cgiBKDRHash(query_str.toString());
        query_str.append("&s=");
        query_str.append(String.valueOf(ret));
        System.out.println(query_str.toString());


        return query_str.toString();
    }
}
