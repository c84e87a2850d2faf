// Stand-in internals: a field property that reads settings of its own from its metadata entry.
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

public interface MetaConfigured {

    void configure(JSONObject meta);
}
