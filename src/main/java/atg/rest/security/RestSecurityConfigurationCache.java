package atg.rest.security;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Size-bounded cache built on LinkedHashMap; once maxSize is exceeded
 * the eldest inserted entry is evicted.
 *
 **/
public class RestSecurityConfigurationCache<K,V> extends LinkedHashMap<K,V> {
    
    public static String CLASS_VERSION = "$Id: //product/REST/version/10.0.3/atg-rest/core/src/main/java/atg/rest/security/RestSecurityConfigurationCache.java#2 $$Change: 651448 $";
    
   // property - maxSize
   // threshold of the cache 
   int mMaxSize;
   public int getMaxSize(){
       return mMaxSize;
   }
   public void setMaxSize(int pMaxSize){
       mMaxSize = pMaxSize;
   }
   /**
    * The capacity also sets the eviction bound; the load factor is the default, and false keeps
    * insertion order, not access order.
    */
   public RestSecurityConfigurationCache(int size){
       super(size,.75f,false);
       mMaxSize = size;
   }
    
   @Override
   protected boolean removeEldestEntry(Map.Entry eldest)
   {
      // Checked after each insert, so with maxSize 2 a third put evicts the oldest key; reads do
      // not refresh entries.
      return size() > mMaxSize;
   }
}
