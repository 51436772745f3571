/*
 * Collects a MyBatis query's rows into one map, using each row's "key" column as map key and its
 * "value" column as value.
 */
package com.lemon.database.handler;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

/**
 * 将查询结果每一行的 key 列与 value 列收集为一个 Map。
 */
public class MapResultHandler implements ResultHandler {
    private final Map result = new HashMap<> ();

    @Override
    public void handleResult(ResultContext resultContext) {
        // Each row must come back as a Map; any other result type fails this cast.
        Map map = (Map)resultContext.getResultObject();
        // A repeated key overwrites the earlier entry. Example: rows (a,1) then (a,2) leave {a=2}.
        result.put(map.get("key"), map.get("value") );
    }

    /**
     * Returns the live map being filled, not a copy.
     */
    public Map getResult() {
        return result;
    }
}
