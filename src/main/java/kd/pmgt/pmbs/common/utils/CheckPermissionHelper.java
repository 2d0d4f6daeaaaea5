package kd.pmgt.pmbs.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.pmgt.pmbs.common.param.PermCheckParam;

/**
 * 文件下载权限校验。Registers, for a file URL, the entity, app and permission item that the
 * platform checks before it lets a user download the file.
 */
public class CheckPermissionHelper {

    /** 缓存区域 / cache region of the registered parameters. */
    private static final String PERM_CHECK_REGION = "pmgt-pmbs-fileurlpermcheck";

    /**
     * Stores the parameters under the file URL in the platform's shared cache, as JSON with the
     * keys url, entityId, appId and permItemId.
     */
    public static void setFileUrlPermCheckParam(PermCheckParam permCheckParam) {
        JSONObject param = new JSONObject();
        param.put("url", permCheckParam.getUrl());
        param.put("entityId", permCheckParam.getEntityId());
        param.put("appId", permCheckParam.getAppId());
        param.put("permItemId", permCheckParam.getPermItemId());
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(PERM_CHECK_REGION)
                .put(permCheckParam.getUrl(), param.toJSONString());
    }
}
