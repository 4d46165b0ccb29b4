// Stand-in for the framework's atg.adapter.gsa.GSARepository, written from the REST module's calls: an in-memory repository of typed items with views over each type.
package atg.adapter.gsa;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GSARepository extends GenericService implements MutableRepository {
    private static final Query ALL = new Query() { };

    private final Map<String, GSAItemDescriptor> mDescriptors = new HashMap<String, GSAItemDescriptor>();
    private final Map<String, Map<String, GSAItem>> mItems = new HashMap<String, Map<String, GSAItem>>();
    private long mNextId = 1;

    /** Defines an item type; pParent (may be null) is its parent type, whose properties it inherits. */
    public synchronized GSAItemDescriptor addItemDescriptor(String pName, GSAItemDescriptor pParent) {
        GSAItemDescriptor desc = new GSAItemDescriptor(pName, pParent);
        mDescriptors.put(pName, desc);
        mItems.put(pName, new LinkedHashMap<String, GSAItem>());
        return desc;
    }

    public synchronized GSAItemDescriptor getItemDescriptor(String pName) throws RepositoryException {
        return mDescriptors.get(pName);
    }

    public synchronized RepositoryItem getItem(String pId, String pItemDescriptorName) throws RepositoryException {
        return items(pItemDescriptorName).get(pId);
    }

    public synchronized MutableRepositoryItem getItemForUpdate(String pId, String pItemDescriptorName) throws RepositoryException {
        return items(pItemDescriptorName).get(pId);
    }

    public MutableRepositoryItem createItem(String pItemDescriptorName) throws RepositoryException {
        return createItem(null, pItemDescriptorName);
    }

    /** A transient item; addItem stores it. An id is generated when pId is null. */
    public synchronized MutableRepositoryItem createItem(String pId, String pItemDescriptorName) throws RepositoryException {
        Map<String, GSAItem> items = items(pItemDescriptorName);
        String id = pId;
        if (id == null) {
            do {
                id = String.valueOf(mNextId++);
            } while (items.containsKey(id));
        }
        return new GSAItem(this, mDescriptors.get(pItemDescriptorName), id);
    }

    public synchronized RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException {
        if (!(pItem instanceof GSAItem) || pItem.getRepository() != this) {
            throw new RepositoryException("Not an item of " + getAbsoluteName() + ": " + pItem);
        }
        Map<String, GSAItem> items = items(pItem.getItemDescriptor().getItemDescriptorName());
        GSAItem stored = items.get(pItem.getRepositoryId());
        if (stored != null && stored != pItem) {
            throw new RepositoryException("An item " + pItem + " already exists");
        }
        items.put(pItem.getRepositoryId(), (GSAItem) pItem);
        return pItem;
    }

    public synchronized void removeItem(String pId, String pItemDescriptorName) throws RepositoryException {
        if (items(pItemDescriptorName).remove(pId) == null) {
            throw new RepositoryException("No item " + pItemDescriptorName + ":" + pId);
        }
    }

    public synchronized RepositoryView getView(String pItemDescriptorName) throws RepositoryException {
        items(pItemDescriptorName);
        return new View(pItemDescriptorName);
    }

    private Map<String, GSAItem> items(String pType) throws RepositoryException {
        Map<String, GSAItem> items = mItems.get(pType);
        if (items == null) {
            throw new RepositoryException("No item descriptor " + pType + " in " + getAbsoluteName());
        }
        return items;
    }

    /** All items of one type in insertion order; index ranges are end exclusive. */
    private class View implements RepositoryView, QueryBuilder {
        private final String mType;

        View(String pType) {
            mType = pType;
        }

        public QueryBuilder getQueryBuilder() {
            return this;
        }

        public Query createUnconstrainedQuery() {
            return ALL;
        }

        public RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException {
            return executeQuery(pQuery, 0, Integer.MAX_VALUE);
        }

        public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex) throws RepositoryException {
            return executeQuery(pQuery, pStartIndex, Integer.MAX_VALUE);
        }

        public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex) throws RepositoryException {
            // Only the query from createUnconstrainedQuery is supported here, so any other Query
            // throws RepositoryException; the framework's repository views also run constrained
            // queries built with the QueryBuilder.
            if (pQuery != ALL) {
                throw new RepositoryException("Unknown query " + pQuery);
            }
            List<GSAItem> all;
            synchronized (GSARepository.this) {
                all = new ArrayList<GSAItem>(items(mType).values());
            }
            int from = Math.max(0, pStartIndex);
            int to = Math.min(all.size(), pEndIndex);
            return from < to ? all.subList(from, to).toArray(new RepositoryItem[0]) : null;
        }
    }
}
