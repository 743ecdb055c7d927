/*
 * Builds jcr2spi repository configurations whose RepositoryService comes from a spi2davex factory
 * subclass that wraps each service it creates. The wrapper forwards the SPI calls to the spi2davex
 * service, with two exceptions. It answers the supported query languages itself. When subscription
 * polling hits a refused connection, it returns an empty poll and sets a waiting mount status on
 * the provider. The handler, its factory and every wrapper share the single provider passed to the
 * constructor, which both supplies configuration and receives status changes.
 * createRepositoryConfig is the entry point, and it sets a workspace-management descriptor on the
 * service before returning the config.
 */
package org.selveno.services.content.remote.jcr;

import java.io.InputStream;
import java.net.ConnectException;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.jcr.Credentials;
import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.LoginException;
import javax.jcr.MergeException;
import javax.jcr.NamespaceException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.PathNotFoundException;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.ValueFormatException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.InvalidNodeTypeDefinitionException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeTypeExistsException;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.version.VersionException;

import org.apache.jackrabbit.jcr2spi.Jcr2spiRepositoryFactory;
import org.apache.jackrabbit.jcr2spi.config.RepositoryConfig;
import org.apache.jackrabbit.spi.Batch;
import org.apache.jackrabbit.spi.ChildInfo;
import org.apache.jackrabbit.spi.EventBundle;
import org.apache.jackrabbit.spi.EventFilter;
import org.apache.jackrabbit.spi.IdFactory;
import org.apache.jackrabbit.spi.ItemId;
import org.apache.jackrabbit.spi.ItemInfo;
import org.apache.jackrabbit.spi.ItemInfoCache;
import org.apache.jackrabbit.spi.LockInfo;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.NameFactory;
import org.apache.jackrabbit.spi.NodeId;
import org.apache.jackrabbit.spi.NodeInfo;
import org.apache.jackrabbit.spi.Path;
import org.apache.jackrabbit.spi.PathFactory;
import org.apache.jackrabbit.spi.PrivilegeDefinition;
import org.apache.jackrabbit.spi.PropertyId;
import org.apache.jackrabbit.spi.PropertyInfo;
import org.apache.jackrabbit.spi.QNodeDefinition;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.apache.jackrabbit.spi.QPropertyDefinition;
import org.apache.jackrabbit.spi.QValue;
import org.apache.jackrabbit.spi.QValueFactory;
import org.apache.jackrabbit.spi.QueryInfo;
import org.apache.jackrabbit.spi.RepositoryService;
import org.apache.jackrabbit.spi.SessionInfo;
import org.apache.jackrabbit.spi.Subscription;
import org.apache.jackrabbit.spi.Tree;
import org.apache.jackrabbit.spi.commons.value.QValueFactoryImpl;
import org.apache.jackrabbit.spi2davex.Spi2davexRepositoryServiceFactory;
import org.selveno.services.content.decorator.JCRMountPointNode;

/**
 * Connects a remote store provider to its repository through jcr2spi over spi2davex. The handler
 * owns one service factory and routes every RepositoryService it creates through
 * RepositoryServiceWrapper. That wrapper ties connection failures during event polling to the
 * provider's mount status.
 */
public class RemoteConnectionHandler {

    /**
     * Delegates every call unchanged to the spi2davex service except two.
     * getSupportedQueryLanguages is answered locally. getEvents(Subscription, long) turns a
     * refused connection into an empty result and a waiting mount status. It is a non-static inner
     * class so it can reach provider. Any method added to RepositoryService must be forwarded here
     * as well.
     */
    private class RepositoryServiceWrapper implements RepositoryService {
        
        /**
         * The spi2davex service that does the real work. It is final and set only in the
         * constructor, so a wrapper stays bound to one underlying service for its whole life, and
         * every forwarded call reaches that same instance.
         */
        private final RepositoryService service;

        /**
         * service is not checked for null; a null value fails on the first delegated call, not
         * here.
         */
        public RepositoryServiceWrapper(RepositoryService service) {
            this.service=service;
        }

        /**
         * Identifier, name, path and value factories pass straight through. Ids, names and paths
         * that jcr2spi builds therefore come from the spi2davex service itself and are the same
         * kind of objects it gets back in later calls.
         */
        public IdFactory getIdFactory() throws RepositoryException {
            return service.getIdFactory();
        }

        public NameFactory getNameFactory() throws RepositoryException {
            return service.getNameFactory();
        }

        public PathFactory getPathFactory() throws RepositoryException {
            return service.getPathFactory();
        }

        public QValueFactory getQValueFactory() throws RepositoryException {
            return service.getQValueFactory();
        }

        /**
         * Returns the underlying service's descriptor map as is. createRepositoryConfig puts its
         * workspace-management entry into whatever this returns, so wrapping or copying the map
         * here would leave that entry in a throwaway copy.
         */
        public Map<String, QValue[]> getRepositoryDescriptors() throws RepositoryException {
            return service.getRepositoryDescriptors();
        }

        /**
         * Login is forwarded without any connection handling. A refused connection here reaches
         * the caller as an exception and leaves the mount status as it was, unlike subscription
         * polling further down.
         */
        public SessionInfo obtain(Credentials credentials, String workspaceName) throws LoginException,
                NoSuchWorkspaceException, RepositoryException {
            return service.obtain(credentials, workspaceName);
        }

        /**
         * The variant that takes an existing SessionInfo is forwarded the same way. The wrapper
         * keeps no session state of its own, so sessions are entirely the underlying service's
         * concern.
         */
        public SessionInfo obtain(SessionInfo sessionInfo, String workspaceName) throws LoginException,
                NoSuchWorkspaceException, RepositoryException {
            return service.obtain(sessionInfo, workspaceName);
        }

        /**
         * Impersonation creates a new SessionInfo on the remote side. Nothing here records the
         * pairing of the old and new sessions.
         */
        public SessionInfo impersonate(SessionInfo sessionInfo, Credentials credentials) throws LoginException,
                RepositoryException {
            return service.impersonate(sessionInfo, credentials);
        }

        /**
         * Overloaded with dispose(Subscription) further down. The static type of the argument
         * picks which underlying dispose is forwarded.
         */
        public void dispose(SessionInfo sessionInfo) throws RepositoryException {
            service.dispose(sessionInfo);
        }

        public String[] getWorkspaceNames(SessionInfo sessionInfo) throws RepositoryException {
            return service.getWorkspaceNames(sessionInfo);
        }

        /**
         * Access checks are decided remotely on every call. This layer caches nothing, so each
         * call costs a round trip and fails like any other delegated call when the server is down.
         */
        public boolean isGranted(SessionInfo sessionInfo, ItemId itemId, String[] actions) throws RepositoryException {
            return service.isGranted(sessionInfo, itemId, actions);
        }

        public PrivilegeDefinition[] getPrivilegeDefinitions(SessionInfo sessionInfo) throws RepositoryException {
            return service.getPrivilegeDefinitions(sessionInfo);
        }

        public Name[] getPrivilegeNames(SessionInfo sessionInfo, NodeId id) throws RepositoryException {
            return service.getPrivilegeNames(sessionInfo, id);
        }

        public PrivilegeDefinition[] getSupportedPrivileges(SessionInfo sessionInfo, NodeId nodeId)
                throws RepositoryException {
            return service.getSupportedPrivileges(sessionInfo, nodeId);
        }

        public QNodeDefinition getNodeDefinition(SessionInfo sessionInfo, NodeId nodeId) throws RepositoryException {
            return service.getNodeDefinition(sessionInfo, nodeId);
        }

        public QPropertyDefinition getPropertyDefinition(SessionInfo sessionInfo, PropertyId propertyId)
                throws RepositoryException {
            return service.getPropertyDefinition(sessionInfo, propertyId);
        }

        /**
         * Node, item, child and property reads all go straight to the service. Their
         * ItemNotFoundException and RepositoryException reach jcr2spi unchanged.
         */
        public NodeInfo getNodeInfo(SessionInfo sessionInfo, NodeId nodeId) throws ItemNotFoundException,
                RepositoryException {
            return service.getNodeInfo(sessionInfo, nodeId);
        }

        public Iterator<? extends ItemInfo> getItemInfos(SessionInfo sessionInfo, ItemId itemId)
                throws ItemNotFoundException, RepositoryException {
            return service.getItemInfos(sessionInfo, itemId);
        }

        public Iterator<ChildInfo> getChildInfos(SessionInfo sessionInfo, NodeId parentId) throws ItemNotFoundException,
                RepositoryException {
            return service.getChildInfos(sessionInfo, parentId);
        }

        public Iterator<PropertyId> getReferences(SessionInfo sessionInfo, NodeId nodeId, Name propertyName,
                boolean weakReferences) throws ItemNotFoundException, RepositoryException {
            return service.getReferences(sessionInfo, nodeId, propertyName, weakReferences);
        }

        public PropertyInfo getPropertyInfo(SessionInfo sessionInfo, PropertyId propertyId) throws ItemNotFoundException,
                RepositoryException {
            return service.getPropertyInfo(sessionInfo, propertyId);
        }

        /**
         * The Batch created here belongs to the underlying service. submit hands the same object
         * back untouched, so the service receives the batch it built itself.
         */
        public Batch createBatch(SessionInfo sessionInfo, ItemId itemId) throws RepositoryException {
            return service.createBatch(sessionInfo, itemId);
        }

        public Tree createTree(SessionInfo sessionInfo, Batch batch, Name nodeName, Name primaryTypeName,
                String uniqueId) throws RepositoryException {
            return service.createTree(sessionInfo, batch, nodeName, primaryTypeName, uniqueId);
        }

        /**
         * All the checked exceptions listed for submit come from the remote save and propagate to
         * the caller without translation.
         */
        public void submit(Batch batch) throws PathNotFoundException, ItemNotFoundException, NoSuchNodeTypeException,
                ValueFormatException, VersionException, LockException, ConstraintViolationException,
                AccessDeniedException, UnsupportedRepositoryOperationException, RepositoryException {
            service.submit(batch);
        }

        /**
         * The XML stream is forwarded unread. This method neither consumes nor closes it.
         */
        public void importXml(SessionInfo sessionInfo, NodeId parentId, InputStream xmlStream, int uuidBehavior)
                throws ItemExistsException, PathNotFoundException, VersionException, ConstraintViolationException,
                LockException, AccessDeniedException, UnsupportedRepositoryOperationException, RepositoryException {
            service.importXml(sessionInfo, parentId, xmlStream, uuidBehavior);
        }

        /**
         * Move, copy, update and clone are workspace operations that the remote service carries
         * out. The wrapper adds no checks on source or destination ids.
         */
        public void move(SessionInfo sessionInfo, NodeId srcNodeId, NodeId destParentNodeId, Name destName)
                throws ItemExistsException, PathNotFoundException, VersionException, ConstraintViolationException,
                LockException, AccessDeniedException, UnsupportedRepositoryOperationException, RepositoryException {
            service.move(sessionInfo, srcNodeId, destParentNodeId, destName);
        }

        public void copy(SessionInfo sessionInfo, String srcWorkspaceName, NodeId srcNodeId, NodeId destParentNodeId,
                Name destName) throws NoSuchWorkspaceException, ConstraintViolationException, VersionException,
                AccessDeniedException, PathNotFoundException, ItemExistsException, LockException,
                UnsupportedRepositoryOperationException, RepositoryException {
            service.copy(sessionInfo, srcWorkspaceName, srcNodeId, destParentNodeId, destName);
        }

        public void update(SessionInfo sessionInfo, NodeId nodeId, String srcWorkspaceName)
                throws NoSuchWorkspaceException, AccessDeniedException, LockException, InvalidItemStateException,
                RepositoryException {
            service.update(sessionInfo, nodeId, srcWorkspaceName);
        }

        /**
         * Despite its name this does not override Object.clone. Its parameter list makes it the
         * SPI workspace clone, forwarded with removeExisting exactly as given.
         */
        public void clone(SessionInfo sessionInfo, String srcWorkspaceName, NodeId srcNodeId, NodeId destParentNodeId,
                Name destName, boolean removeExisting) throws NoSuchWorkspaceException, ConstraintViolationException,
                VersionException, AccessDeniedException, PathNotFoundException, ItemExistsException, LockException,
                UnsupportedRepositoryOperationException, RepositoryException {
            service.clone(sessionInfo, srcWorkspaceName, srcNodeId, destParentNodeId, destName,
                    removeExisting);
        }

        public LockInfo getLockInfo(SessionInfo sessionInfo, NodeId nodeId) throws AccessDeniedException,
                RepositoryException {
            return service.getLockInfo(sessionInfo, nodeId);
        }

        /**
         * Each lock overload is forwarded to its matching counterpart. Only the six-argument form
         * passes the timeout and owner hints on to the service.
         */
        public LockInfo lock(SessionInfo sessionInfo, NodeId nodeId, boolean deep, boolean sessionScoped)
                throws UnsupportedRepositoryOperationException, LockException, AccessDeniedException,
                RepositoryException {
            return service.lock(sessionInfo, nodeId, deep, sessionScoped);
        }

        public LockInfo lock(SessionInfo sessionInfo, NodeId nodeId, boolean deep, boolean sessionScoped,
                long timeoutHint, String ownerHint) throws UnsupportedRepositoryOperationException, LockException,
                AccessDeniedException, RepositoryException {
            return service.lock(sessionInfo, nodeId, deep, sessionScoped, timeoutHint, ownerHint);
        }

        /**
         * Refresh and unlock act on the lock held for this session on the remote side. Nothing is
         * tracked locally.
         */
        public void refreshLock(SessionInfo sessionInfo, NodeId nodeId) throws UnsupportedRepositoryOperationException,
                LockException, AccessDeniedException, RepositoryException {
            service.refreshLock(sessionInfo, nodeId);
        }

        public void unlock(SessionInfo sessionInfo, NodeId nodeId) throws UnsupportedRepositoryOperationException,
                LockException, AccessDeniedException, RepositoryException {
            service.unlock(sessionInfo, nodeId);
        }

        /**
         * Versioning calls such as checkin, checkout, checkpoint and restore return the underlying
         * service's NodeIds directly, so jcr2spi sees ids from the same factory as everywhere
         * else.
         */
        public NodeId checkin(SessionInfo sessionInfo, NodeId nodeId) throws VersionException,
                UnsupportedRepositoryOperationException, InvalidItemStateException, LockException, RepositoryException {
            return service.checkin(sessionInfo, nodeId);
        }

        public void checkout(SessionInfo sessionInfo, NodeId nodeId) throws UnsupportedRepositoryOperationException,
                LockException, RepositoryException {
            service.checkout(sessionInfo, nodeId);
        }

        /**
         * The activity-aware checkout and checkpoint overloads are forwarded with activityId
         * unchanged, including when it is null.
         */
        public void checkout(SessionInfo sessionInfo, NodeId nodeId, NodeId activityId)
                throws UnsupportedRepositoryOperationException, LockException, RepositoryException {
            service.checkout(sessionInfo, nodeId, activityId);
        }

        public NodeId checkpoint(SessionInfo sessionInfo, NodeId nodeId) throws UnsupportedRepositoryOperationException,
                RepositoryException {
            return service.checkpoint(sessionInfo, nodeId);
        }

        public NodeId checkpoint(SessionInfo sessionInfo, NodeId nodeId, NodeId activityId)
                throws UnsupportedRepositoryOperationException, RepositoryException {
            return service.checkpoint(sessionInfo, nodeId, activityId);
        }

        /**
         * Version removal and label changes are validated by the remote repository.
         * Referential-integrity and version errors come back unchanged.
         */
        public void removeVersion(SessionInfo sessionInfo, NodeId versionHistoryId, NodeId versionId)
                throws ReferentialIntegrityException, AccessDeniedException, UnsupportedRepositoryOperationException,
                VersionException, RepositoryException {
            service.removeVersion(sessionInfo, versionHistoryId, versionId);
        }

        public void restore(SessionInfo sessionInfo, NodeId nodeId, NodeId versionId, boolean removeExisting)
                throws VersionException, PathNotFoundException, ItemExistsException,
                UnsupportedRepositoryOperationException, LockException, InvalidItemStateException, RepositoryException {
            service.restore(sessionInfo, nodeId, versionId, removeExisting);
        }

        public void restore(SessionInfo sessionInfo, NodeId[] nodeIds, boolean removeExisting) throws ItemExistsException,
                UnsupportedRepositoryOperationException, VersionException, LockException, InvalidItemStateException,
                RepositoryException {
            service.restore(sessionInfo, nodeIds, removeExisting);
        }

        /**
         * Both merge overloads return the underlying service's iterator of failed node ids. The
         * shallow variant is the only one that passes isShallow.
         */
        public Iterator<NodeId> merge(SessionInfo sessionInfo, NodeId nodeId, String srcWorkspaceName, boolean bestEffort)
                throws NoSuchWorkspaceException, AccessDeniedException, MergeException, LockException,
                InvalidItemStateException, RepositoryException {
            return service.merge(sessionInfo, nodeId, srcWorkspaceName, bestEffort);
        }

        public Iterator<NodeId> merge(SessionInfo sessionInfo, NodeId nodeId, String srcWorkspaceName,
                boolean bestEffort, boolean isShallow) throws NoSuchWorkspaceException, AccessDeniedException,
                MergeException, LockException, InvalidItemStateException, RepositoryException {
            return service.merge(sessionInfo, nodeId, srcWorkspaceName, bestEffort, isShallow);
        }

        /**
         * Conflict resolution forwards both id arrays as given, without any check on their lengths
         * or contents.
         */
        public void resolveMergeConflict(SessionInfo sessionInfo, NodeId nodeId, NodeId[] mergeFailedIds,
                NodeId[] predecessorIds) throws VersionException, InvalidItemStateException,
                UnsupportedRepositoryOperationException, RepositoryException {
            service.resolveMergeConflict(sessionInfo, nodeId, mergeFailedIds, predecessorIds);
        }

        public void addVersionLabel(SessionInfo sessionInfo, NodeId versionHistoryId, NodeId versionId, Name label,
                boolean moveLabel) throws VersionException, RepositoryException {
            service.addVersionLabel(sessionInfo, versionHistoryId, versionId, label, moveLabel);
        }

        public void removeVersionLabel(SessionInfo sessionInfo, NodeId versionHistoryId, NodeId versionId,
                Name label) throws VersionException, RepositoryException {
            service.removeVersionLabel(sessionInfo, versionHistoryId, versionId, label);
        }

        /**
         * Activity and configuration calls are forwarded. Whether they are supported is decided by
         * the remote service, which may answer with UnsupportedRepositoryOperationException.
         */
        public NodeId createActivity(SessionInfo sessionInfo, String title)
                throws UnsupportedRepositoryOperationException, RepositoryException {
            return service.createActivity(sessionInfo, title);
        }

        public void removeActivity(SessionInfo sessionInfo, NodeId activityId)
                throws UnsupportedRepositoryOperationException, RepositoryException {
            service.removeActivity(sessionInfo, activityId);
        }

        public Iterator<NodeId> mergeActivity(SessionInfo sessionInfo, NodeId activityId)
                throws UnsupportedRepositoryOperationException, RepositoryException {
            return service.mergeActivity(sessionInfo, activityId);
        }

        public NodeId createConfiguration(SessionInfo sessionInfo, NodeId nodeId)
                throws UnsupportedRepositoryOperationException, RepositoryException {
            return service.createConfiguration(sessionInfo, nodeId);
        }


        /**
         * Answers locally with the languages that Jackrabbit core 2.22 itself supports instead of
         * asking the remote service. The list therefore reflects this side's query support, costs
         * no round trip and is available while the remote end is down. The sessionInfo argument is
         * ignored.
         */
        public String[] getSupportedQueryLanguages(SessionInfo sessionInfo) throws RepositoryException {
            // A fresh four-element array is built on every call, so a caller that changes the
            // result cannot affect later answers. checkQueryStatement and executeQuery still go to
            // the remote service, so whether a listed language is actually accepted is decided
            // there.
            return new String[] {"JCR-JQOM", "JCR-SQL2", "xpath", "sql"};
        }

        public String[] checkQueryStatement(SessionInfo sessionInfo, String statement, String language,
                Map<String, String> namespaces) throws RepositoryException, InvalidQueryException {
            return service.checkQueryStatement(sessionInfo, statement, language, namespaces);
        }

        /**
         * The limit, offset and bound values are passed through unchanged. Paging and binding
         * happen entirely on the remote side.
         */
        public QueryInfo executeQuery(SessionInfo sessionInfo, String statement, String language,
                Map<String, String> namespaces, long limit, long offset, Map<String, QValue> values)
                throws RepositoryException {
            return service.executeQuery(sessionInfo, statement, language, namespaces, limit, offset,
                    values);
        }

        /**
         * The item info cache comes from the underlying service, so cached reads stay in step with
         * the service that answers the uncached ones.
         */
        public ItemInfoCache getItemInfoCache(SessionInfo sessionInfo) throws RepositoryException {
            return service.getItemInfoCache(sessionInfo);
        }

        /**
         * Filters are created by the underlying service. They are later handed back unchanged
         * through createSubscription, updateEventFilters and the filter-based getEvents, all of
         * which go to that same service.
         */
        public EventFilter createEventFilter(SessionInfo sessionInfo, int eventTypes, Path absPath, boolean isDeep,
                String[] uuids, Name[] nodeTypeNames, boolean noLocal) throws UnsupportedRepositoryOperationException,
                RepositoryException {
            return service.createEventFilter(sessionInfo, eventTypes, absPath, isDeep, uuids,
                    nodeTypeNames, noLocal);
        }

        /**
         * Subscriptions created here are the ones later polled through getEvents(Subscription,
         * long), the only call in this class that handles a refused connection.
         */
        public Subscription createSubscription(SessionInfo sessionInfo, EventFilter[] filters)
                throws UnsupportedRepositoryOperationException, RepositoryException {
            return service.createSubscription(sessionInfo, filters);
        }

        /**
         * Changing filters on a live subscription is forwarded without connection handling, so a
         * failure here reaches the caller.
         */
        public void updateEventFilters(Subscription subscription, EventFilter[] filters) throws RepositoryException {
            service.updateEventFilters(subscription, filters);
        }

        /**
         * This is the polling entry point for subscriptions. If the remote server cannot be
         * reached, the RepositoryException carries a ConnectException as its direct cause. In that
         * case the mount point is switched to waiting and no events are returned, so the caller
         * keeps polling instead of failing. Only the immediate cause is inspected: a
         * ConnectException nested one level deeper, or any other failure, is rethrown unchanged.
         * InterruptedException is not caught here.
         */
        public EventBundle[] getEvents(Subscription subscription, long timeout) throws RepositoryException,
                InterruptedException {
            // Only RepositoryException is caught. A runtime exception or InterruptedException from
            // the service passes out untouched and leaves the mount status alone.
            try {
                return service.getEvents(subscription, timeout);
            } catch (RepositoryException e) {
                // A RepositoryException created without a cause yields null here. null fails the
                // instanceof test below, so that exception falls through to the rethrow.
                Throwable cause = e.getCause();
                // instanceof also matches subclasses of ConnectException, so any such subclass set
                // as the direct cause leads to the waiting branch too.
                if (cause instanceof ConnectException) {
                    // the connection wasn't obtained, we are in waiting mode
                    provider.setMountStatus(JCRMountPointNode.MountStatus.waiting);
                    // An empty array means no events this round. Sharing one zero-length instance
                    // is harmless because it has no elements to change.
                    return EMPTY_EVENT_BUNDLES;
                }
                // Rethrows the original exception object, keeping its type, message and stack
                // trace. In this path the mount status is not touched.
                throw e;
            }
        }

        /**
         * The filter-based variant is passed straight through, so a refused connection here
         * propagates to the caller and leaves the mount status unchanged.
         */
        public EventBundle getEvents(SessionInfo sessionInfo, EventFilter filter, long timeout)
                throws RepositoryException, UnsupportedRepositoryOperationException {
            // Answers with a single EventBundle rather than an array. Any failure, a refused
            // connection included, propagates to the caller unchanged.
            return service.getEvents(sessionInfo, filter, timeout);
        }

        /**
         * Releases the subscription on the remote side. A refused connection here is not turned
         * into a waiting status.
         */
        public void dispose(Subscription subscription) throws RepositoryException {
            service.dispose(subscription);
        }

        /**
         * Namespace reads and registrations are forwarded. The remote registry is the only source
         * of truth, and nothing is cached in the wrapper.
         */
        public Map<String, String> getRegisteredNamespaces(SessionInfo sessionInfo) throws RepositoryException {
            return service.getRegisteredNamespaces(sessionInfo);
        }

        public String getNamespaceURI(SessionInfo sessionInfo, String prefix) throws NamespaceException,
                RepositoryException {
            return service.getNamespaceURI(sessionInfo, prefix);
        }

        public String getNamespacePrefix(SessionInfo sessionInfo, String uri) throws NamespaceException,
                RepositoryException {
            return service.getNamespacePrefix(sessionInfo, uri);
        }

        public void registerNamespace(SessionInfo sessionInfo, String prefix, String uri) throws NamespaceException,
                UnsupportedRepositoryOperationException, AccessDeniedException, RepositoryException {
            service.registerNamespace(sessionInfo, prefix, uri);
        }

        public void unregisterNamespace(SessionInfo sessionInfo, String uri) throws NamespaceException,
                UnsupportedRepositoryOperationException, AccessDeniedException, RepositoryException {
            service.unregisterNamespace(sessionInfo, uri);
        }

        /**
         * Both node type definition overloads return the underlying service's iterator. The
         * variant that takes names limits the result to the given node types as the service
         * decides.
         */
        public Iterator<QNodeTypeDefinition> getQNodeTypeDefinitions(SessionInfo sessionInfo)
                throws RepositoryException {
            return service.getQNodeTypeDefinitions(sessionInfo);
        }

        public Iterator<QNodeTypeDefinition> getQNodeTypeDefinitions(SessionInfo sessionInfo, Name[] nodetypeNames)
                throws RepositoryException {
            return service.getQNodeTypeDefinitions(sessionInfo, nodetypeNames);
        }

        /**
         * Registering and unregistering node types is forwarded with allowUpdate as given.
         * Definition conflicts surface as the listed exceptions from the remote side.
         */
        public void registerNodeTypes(SessionInfo sessionInfo, QNodeTypeDefinition[] nodeTypeDefinitions,
                boolean allowUpdate) throws InvalidNodeTypeDefinitionException, NodeTypeExistsException,
                UnsupportedRepositoryOperationException, RepositoryException {
            service.registerNodeTypes(sessionInfo, nodeTypeDefinitions, allowUpdate);
        }

        public void unregisterNodeTypes(SessionInfo sessionInfo, Name[] nodeTypeNames)
                throws UnsupportedRepositoryOperationException, NoSuchNodeTypeException, RepositoryException {
            service.unregisterNodeTypes(sessionInfo, nodeTypeNames);
        }

        /**
         * Workspace creation and deletion go to the remote service. createRepositoryConfig sets
         * option.workspace.management.supported, but that descriptor does not gate these calls
         * here.
         */
        public void createWorkspace(SessionInfo sessionInfo, String name, String srcWorkspaceName)
                throws AccessDeniedException, UnsupportedRepositoryOperationException, NoSuchWorkspaceException,
                RepositoryException {
            service.createWorkspace(sessionInfo, name, srcWorkspaceName);
        }

        public void deleteWorkspace(SessionInfo sessionInfo, String name) throws AccessDeniedException,
                UnsupportedRepositoryOperationException, NoSuchWorkspaceException, RepositoryException {
            service.deleteWorkspace(sessionInfo, name);
        }
    }

    /**
     * Shared result returned for polls made while the remote end is unreachable.
     */
    private static final EventBundle[] EMPTY_EVENT_BUNDLES = new EventBundle[0];

    /**
     * Created once per handler and shared by every config that createRepositoryConfig builds.
     */
    private final SelvenoRepositoryServiceFactory serviceFactory;
    /**
     * Supplies the repository configuration and the publication-info flag, and receives the mount
     * status set from the wrapper.
     */
    private final RemoteJCRStoreProvider provider;

    /**
     * provider is not checked for null. A null provider fails later, in createRepositoryConfig or
     * when a refused poll tries to set the mount status.
     */
    public RemoteConnectionHandler(RemoteJCRStoreProvider provider) {
        super();
        // The factory is an inner class that captures this handler. Wrappers read provider through
        // the handler when a refused poll happens, and by then the assignment on the next line has
        // completed, because services are only made through a handler that has finished
        // construction.
        this.serviceFactory = new SelvenoRepositoryServiceFactory();
        this.provider = provider;
    }

    /**
     * Builds the jcr2spi configuration for the remote repository and adds the descriptor
     * option.workspace.management.supported. Its value is the provider's isShowPublicationInfo()
     * flag as a single boolean QValue. For example, with the flag true the descriptor maps to a
     * one-element array holding true.
     */
    public RepositoryConfig createRepositoryConfig() throws RepositoryException {
        // The provider's repository configuration is the parameter map handed to
        // SelvenoRepositoryServiceFactory, so the service reached through this config is the wrapped
        // one. The descriptor is written into the map returned by getRepositoryDescriptors. It
        // only reaches later readers if the service returns the map it keeps rather than a copy.
        final Jcr2spiRepositoryFactory.RepositoryConfigImpl config = new Jcr2spiRepositoryFactory.RepositoryConfigImpl(
                serviceFactory, provider.getRepositoryConfig());
        // A RepositoryException from obtaining the service or its descriptors propagates out
        // before the config is returned. QValueFactoryImpl.create(boolean) gives a value of
        // boolean type, so the descriptor holds a one-element boolean array.
        config.getRepositoryService().getRepositoryDescriptors().put(
                "option.workspace.management.supported",
                new QValue[] {QValueFactoryImpl.getInstance().create(provider.isShowPublicationInfo())});
        // The same config object is returned whose service already carries the descriptor. Calling
        // this method again builds a new config around the shared factory and writes the
        // descriptor again.
        return config;
    }

    /**
     * Keeps the spi2davex behaviour and only wraps its result. Every service obtained from this
     * factory is therefore a RepositoryServiceWrapper bound to this handler's provider. It is an
     * inner class because the wrapper it builds is one too.
     */
    private class SelvenoRepositoryServiceFactory extends Spi2davexRepositoryServiceFactory {
        public SelvenoRepositoryServiceFactory() {
            super();
        }

        /**
         * The parameters map is passed to spi2davex unchanged. The wrapper never reads it, so
         * connection settings are interpreted only by the superclass.
         */
        public RepositoryService createRepositoryService(Map<?, ?> parameters) throws RepositoryException {
            // If creating the underlying service fails, the exception propagates as is and no
            // wrapper is built.
            return new RepositoryServiceWrapper(super.createRepositoryService(parameters));
        }

    }

}
