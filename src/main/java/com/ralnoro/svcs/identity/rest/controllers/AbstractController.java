package com.ralnoro.svcs.identity.rest.controllers;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.svcs.identity.client.Group;
import com.ralnoro.svcs.identity.client.GroupMembership;
import com.ralnoro.svcs.identity.client.IdentityAdminService;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.IdentityNotFoundException;
import com.ralnoro.svcs.identity.client.IdentityQueryOptions;
import com.ralnoro.svcs.identity.client.IdentityType;
import com.ralnoro.svcs.identity.client.MembershipOptions;
import com.ralnoro.svcs.identity.rest.model.GroupMembershipData;
import com.ralnoro.svcs.identity.rest.model.Util;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/**
 * Abstract category that defines utility methods.
 */
public abstract class AbstractController {

  /**
   * Paging defaults are kept as strings, unlike the numeric values they stand for.
   */
  protected static final String DEFAULT_PAGING_START = "0";
  protected static final String DEFAULT_PAGING_LIMIT = "50";

  /**
   * The string form in DEFAULT_DEPTH_MEMBERSHIP_VALUE must match this value, so change both
   * together.
   */
  protected static final int DEFAULT_DEPTH_MEMBERSHIP = 1;
  protected static final String DEFAULT_DEPTH_MEMBERSHIP_VALUE = "1";

  /**
   * The string form in DEFAULT_IMPLICIT_MEMBERSHIPS_VALUE must match this value, so change both
   * together.
   */
  protected static final boolean DEFAULT_IMPLICIT_MEMBERSHIPS = false;
  protected static final String DEFAULT_IMPLICIT_MEMBERSHIPS_VALUE = "false";

  /**
   * Both services are set by setter injection and stay null until then.
   */
  protected IdentityInformationService identityInfoService;
  protected IdentityAdminService identityAdminService;

  /**
   * Injects identity information service instance.
   *
   * @param identityInfoService
   *          Identity information service
   */
  @Autowired
  public void setIdentityInformationService(final IdentityInformationService identityInfoService) {
    this.identityInfoService = identityInfoService;
  }

  /**
   * Injects identity administration service instance.
   *
   * @param identityAdminService
   *          Identity administration service
   */
  @Autowired
  public void setIdentityAdminService(final IdentityAdminService identityAdminService) {
    this.identityAdminService = identityAdminService;
  }

  /**
   * Returns the collection executor.
   *
   * @return Collection executor
   */
  protected final IdentityCollectionExecutor getCollectionExecutor(String url,
      String collectionName, String mediaType) {
    // A new executor is built on every call, so no state is shared between requests.
    return new IdentityCollectionExecutor(url, collectionName, mediaType);
  }

  /**
   * Creates new query options object.
   *
   * @param filter
   *          Filter to apply
   * @param sortKeys
   *          List of sort keys
   * @param start
   *          Offset of the result in the entire set
   * @param limit
   *          The number of items to return
   * @param locale
   *          The locale
   * @return Populated IdentityQueryOptions instance
   */
  protected final IdentityQueryOptions createQueryOptions(Expression filter,
      List<SortKey> sortKeys, long start, int limit, Locale locale, boolean descriptor) {
    // Arguments are copied as given, with no check on start, limit or null sort keys.
    IdentityQueryOptions options = new IdentityQueryOptions();
    options.setFilter(filter);
    options.setSortKeys(sortKeys);
    options.setStart(start);
    options.setLimit(limit);
    options.setLocale(locale);
    options.setDescriptorBased(descriptor);
    return options;
  }

  /**
   * Creates new membership options object.
   *
   * @param depth
   *          The depth of group membership expansion
   * @param sortKeys
   *          List of sort keys
   * @param start
   *          Offset of the result in the entire set
   * @param limit
   *          The number of items to return
   * @param locale
   *          The locale
   * @return Populated MembershipOptions instance
   */
  protected final MembershipOptions createMemberOptions(int depth, List<SortKey> sortKeys,
      long start, int limit, Locale locale, boolean descriptor) {
    // Unlike createMembershipOptions, this leaves the implicit-membership flag at the default of
    // MembershipOptions.
    MembershipOptions options = new MembershipOptions();
    options.setDescriptorBased(descriptor);
    options.setDepth(depth);
    options.setSortKeys(sortKeys);
    options.setStart(start);
    options.setLimit(limit);
    options.setLocale(locale);
    return options;
  }

  /**
   * Creates new membership options object.
   *
   * @param implicit
   *          Whether or not to include implicit memberships
   * @param depth
   *          The depth of group membership expansion
   * @param sortKeys
   *          List of sort keys
   * @param start
   *          Offset of the result in the entire set
   * @param limit
   *          The number of items to return
   * @param locale
   *          The locale
   * @param descriptor
   *          Whether the options are descriptor based
   * @return Populated MembershipOptions instance
   */
  protected final MembershipOptions createMembershipOptions(boolean implicit, int depth,
      List<SortKey> sortKeys, long start, int limit, Locale locale, boolean descriptor) {
    MembershipOptions options = new MembershipOptions();
    options.setDescriptorBased(descriptor);
    options.setIncludeImplicit(implicit);
    options.setDepth(depth);
    options.setSortKeys(sortKeys);
    options.setStart(start);
    options.setLimit(limit);
    options.setLocale(locale);
    return options;
  }

  /**
   * Resource template for the collection of memberships for a particular identity.
   */
  protected final class GroupMembershipCollection
      implements IdentityCollectionTemplate<GroupMembership, GroupMembershipData> {

    /** Collection name in URI. */
    static final String COLLECTION_NAME = "memberships";

    /** Identity ID. */
    private String identityId;

    /** Identity type. */
    private IdentityType identityType;

    /** Whether to get implicit memberships. */
    private boolean implicit;

    /** Membership depth. */
    private int depth;

    /**
     * Creates a new instance.
     *
     * @param identityId
     *          Identity ID
     * @param identityType
     *          Identity type
     * @param implicit
     *          Whether to get implicit memberships
     * @param depth
     *          Membership depth
     */
    protected GroupMembershipCollection(String identityId, IdentityType identityType,
        boolean implicit, int depth) {
      super();
      this.identityId = identityId;
      this.identityType = identityType;
      this.implicit = implicit;
      this.depth = depth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryResult<GroupMembership> populateCollection(List<SortKey> sortKeys,
        long start, int limit, Locale locale) throws CollectionFailedException {
      // Membership queries from this template are always descriptor based.
      MembershipOptions options =
          createMembershipOptions(implicit, depth, sortKeys, start, limit, locale, true);
      try {
        return identityInfoService.getMemberships(identityId, identityType, options);
      } catch (IdentityNotFoundException e) {
        // Only a missing identity becomes 404; any other exception from the service propagates
        // unchanged.
        throw new CollectionFailedException(HttpStatus.NOT_FOUND);
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupMembershipData populateDataItem(GroupMembership membership) {
      GroupMembershipData data = new GroupMembershipData(membership);

      // The membership must carry a group, or the calls below throw.
      Group group = membership.getGroup();
      String groupId = group.getId();
      // The group ID is encoded once and reused in all three links, so each link carries the same
      // encoded form.
      String linkGroupId = Util.encodeResourceId(groupId);
      // add link to group info.
      data.addLink(new Link("GET", "group", "/groups/" + linkGroupId));
      // add link to group members info.
      data.addLink(new Link("GET", "members", "/groups/" + linkGroupId + "/members"));
      // add link to group membership info.
      data.addLink(new Link("GET", "memberships", "/groups/" + linkGroupId
          + "/memberships"));

      // a depth of -1 means full expansion
      if (this.depth == -1 || this.depth > 1) {
        // Nested memberships are expanded only for depth -1 or depth above 1. Depth 0 or 1 returns
        // the group links alone. The recursion reuses this.depth at every level, so it stops only
        // where the service returns an empty or null membership list.
        List<GroupMembership> parentMemberships = membership.getMemberships();
        if (parentMemberships != null && !parentMemberships.isEmpty()) {
          // The loop walks an array copy rather than the live list.
          GroupMembership[] membershipArray = new GroupMembership[parentMemberships.size()];
          membershipArray = parentMemberships.toArray(membershipArray);
          for (GroupMembership parentMembership : membershipArray) {
            GroupMembershipData parentData = populateDataItem(parentMembership);
            data.addMembership(parentData);
          }
        }
      }

      return data;
    }

    @Override
    public List<Link> getCollectionLinks(Map<String, ?> params) {
      // No collection-level links are offered, and callers receive null rather than an empty list.
      return null;
    }
  }
}
