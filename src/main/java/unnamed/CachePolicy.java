package unnamed;

/**
 * 本地缓存策略枚举
 */
public enum CachePolicy {
     /**
      * CachedCall maps each constant to its own policy class.
      */
     DEFAULT,                       //普通网络请求
     NO_CACHE,                      //不从缓存中读取
     REQUEST_FAILED_READ_CACHE,     //请求网络失败后可以读取缓存
     IF_NONE_CACHE_REQUEST,         //如果缓存不存在, 才去请求网络
     FIRST_CACHE_THEN_REQUEST,      //先加载缓存,同时请求网络
}
