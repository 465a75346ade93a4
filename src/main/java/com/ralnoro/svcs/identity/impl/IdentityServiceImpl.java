/*
 * Keeps users, groups and each group's direct members in three maps that the constructor fills
 * once from the seed and the admin methods change afterwards. Lookups, filtered searches and
 * member or membership trees are all read from these maps. The public methods that read or change
 * the maps are synchronized, or call one that is, so reads and changes run one at a time. Each
 * change first checks that the signed-in user resolves to a user held by the administrators group,
 * directly or through nested groups. Searches and listings end in page, which sorts with
 * IdentitySortProcessor and cuts the page with CollectionUtil.
 */
package com.ralnoro.svcs.identity.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.svcs.identity.client.Group;
import com.ralnoro.svcs.identity.client.GroupMember;
import com.ralnoro.svcs.identity.client.GroupMembership;
import com.ralnoro.svcs.identity.client.Identity;
import com.ralnoro.svcs.identity.client.IdentityAdminService;
import com.ralnoro.svcs.identity.client.IdentityExistsException;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.IdentityNotFoundException;
import com.ralnoro.svcs.identity.client.IdentityProvider;
import com.ralnoro.svcs.identity.client.IdentityQueryOptions;
import com.ralnoro.svcs.identity.client.IdentityService;
import com.ralnoro.svcs.identity.client.IdentityType;
import com.ralnoro.svcs.identity.client.IllegalOperationException;
import com.ralnoro.svcs.identity.client.InvalidPermissionException;
import com.ralnoro.svcs.identity.client.InvalidRequestException;
import com.ralnoro.svcs.identity.client.MembershipOptions;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.identity.dao.IdentityProviderCache;
import com.ralnoro.svcs.identity.dao.ProviderHolder;
import com.ralnoro.svcs.identity.impl.helper.AbstractSortProcessor;
import com.ralnoro.svcs.identity.impl.helper.CollectionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.springframework.core.io.Resource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The identities of the default provider, held in memory and seeded at start from a JSON
 * file of users and of groups with their members. It serves the identity, information and
 * administration services. Identity administrators are the members of
 * {@value #ADMINISTRATORS_GROUP}, directly or through nested groups.
 */
public class IdentityServiceImpl implements IdentityService, IdentityInformationService, IdentityAdminService {

	/** The group whose members administer identities. */
	public static final String ADMINISTRATORS_GROUP = "SASAdministrators";

	/** The properties that filters and sort keys may name. */
	private static final List<String> PROPERTIES = Arrays.asList("id", "name", "description", "providerId");

	private final IdentityProviderCache providerCache;
	/**
	 * Stamped on every identity this class builds, whether loaded from the seed or created later.
	 */
	private final String providerId;
	/**
	 * Insertion order is kept, and because List.sort is stable, identities that tie on the sort
	 * keys keep seed or creation order.
	 */
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	/** The direct members of each group, by group ID. */
	private final Map<String, List<Identity>> members = new HashMap<String, List<Identity>>();

	/**
	 * Loads the identities.
	 *
	 * @param seed JSON file: {"users": [{"id", "name"}], "groups": [{"id", "name",
	 *          "description", "users": [IDs], "groups": [IDs]}]}
	 * @param providerCache the identity providers; the identities belong to the default one
	 * @throws IOException if the file cannot be read
	 */
	public IdentityServiceImpl(Resource seed, IdentityProviderCache providerCache) throws IOException {
		this.providerCache = providerCache;
		// Read once here, so the cache must already have a default provider when this object is
		// built.
		this.providerId = providerCache.getDefaultProvider().getIdentityProvider().getId();
		JsonNode root;
		// The stream is closed even when parsing fails.
		try (InputStream in = seed.getInputStream()) {
			root = new ObjectMapper().readTree(in);
		}
		// A missing "users" array is a missing node, which iterates as empty, so the map simply
		// stays empty; a repeated ID replaces the earlier user.
		for (JsonNode user : root.path("users")) {
			String id = user.path("id").asText();
			// A missing name falls back to the ID, so {"id": "alice"} gives a user named "alice".
			users.put(id, new User(id, user.path("name").asText(id), providerId));
		}
		for (JsonNode group : root.path("groups")) {
			String id = group.path("id").asText();
			groups.put(id, new Group(id, group.path("name").asText(id), group.path("description").asText(null),
					providerId));
			// Every group gets its list in this first pass, so the second pass can find the list
			// of a group declared later in the file.
			members.put(id, new ArrayList<Identity>());
		}
		// A second pass is needed so that a group may name, as a member, a group declared after
		// it.
		for (JsonNode group : root.path("groups")) {
			List<Identity> list = members.get(group.path("id").asText());
			for (JsonNode user : group.path("users")) {
				list.add(users.get(user.asText()));
			}
			for (JsonNode member : group.path("groups")) {
				list.add(groups.get(member.asText()));
			}
		}
	}

	/**
	 * {@inheritDoc} It is the user whose ID is the signed-in name.
	 */
	@Override
	public synchronized User getCurrentUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// No authentication gives null, and so does a signed-in name that matches no user ID;
		// isIdentityAdministrator treats both as non-administrators.
		return authentication == null ? null : users.get(authentication.getName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized User getUser(String userId) {
		return users.get(userId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Group getGroup(String groupId) {
		return groups.get(groupId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Group getGroup(String groupId, boolean descriptor) {
		// The descriptor flag does not change the result.
		return getGroup(groupId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean groupExists(String groupId) {
		return groups.containsKey(groupId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized QueryResult<Identity> searchIdentities(IdentityQueryOptions options) {
		// Users come before groups here; page then sorts, and ties keep this order.
		List<Identity> identities = new ArrayList<Identity>(users.values());
		identities.addAll(groups.values());
		return search(identities, options);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized QueryResult<Group> searchGroups(IdentityQueryOptions options) {
		// The values view is only read; search copies the matches into a new list, so sorting
		// never touches the map.
		return search(groups.values(), options);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized QueryResult<GroupMember> getGroupMembers(String groupId, MembershipOptions options)
			throws IdentityNotFoundException {
		Group group = findGroup(groupId);
		// Only the top-level members are sorted and paged; nested member lists stay in stored
		// order.
		return page(membersOf(group, options.getDepth()), options, GroupMember::getIdentity);
	}

	/**
	 * {@inheritDoc} Without implicit memberships, only the groups that hold the identity
	 * directly are listed; with them, each group nests its own memberships to the depth.
	 */
	@Override
	public synchronized QueryResult<GroupMembership> getMemberships(String identityId, IdentityType identityType,
			MembershipOptions options) throws IdentityNotFoundException {
		Identity identity = findIdentity(identityId, identityType);
		// Depth 1 makes membershipsOf return only the direct groups, each with an empty nested
		// list.
		int depth = options.isIncludeImplicit() ? options.getDepth() : 1;
		return page(membershipsOf(identity, depth), options, GroupMembership::getGroup);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean isIdentityAdministrator(User user) {
		// A null user, such as one with no authentication, is never an administrator.
		return user != null && contains(ADMINISTRATORS_GROUP, user);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Group createGroup(Group group) throws IdentityExistsException, InvalidPermissionException {
		// Permission is checked before the request is validated, so a non-administrator gets
		// InvalidPermissionException even for a body with no ID.
		checkAdministrator();
		String id = group.getId();
		if (id == null || id.isEmpty()) {
			throw new InvalidRequestException("No group id specified in request body.", 1000);
		}
		if (groups.containsKey(id)) {
			throw new IdentityExistsException("Group " + id + " already exists.", 0);
		}
		// A new group is stored instead of the argument, so the provider ID is always this
		// provider's.
		Group created = new Group(id, group.getName(), group.getDescription(), providerId);
		groups.put(id, created);
		// The empty list lets later membership calls find a list for the new group.
		members.put(id, new ArrayList<Identity>());
		return created;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Group updateGroup(Group group) throws IdentityNotFoundException, InvalidPermissionException {
		checkAdministrator();
		Group stored = findGroup(group.getId());
		// The ID only locates the group; the name and description are passed on as the request
		// gives them, and the stored instance itself is returned.
		stored.setName(group.getName());
		stored.setDescription(group.getDescription());
		return stored;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void deleteGroup(Group group) throws IdentityNotFoundException, InvalidPermissionException {
		checkAdministrator();
		// Throws before anything is removed when the group is unknown.
		findGroup(group.getId());
		groups.remove(group.getId());
		members.remove(group.getId());
		// Unlinking the group from every other group's list means no tree or containment check
		// reaches it later.
		for (List<Identity> list : members.values()) {
			list.removeIf(member -> same(member, group));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void addMembership(Group group, Identity member)
			throws IdentityNotFoundException, InvalidPermissionException, IllegalOperationException {
		checkAdministrator();
		findGroup(group.getId());
		// A Group argument is looked up among groups and any other identity among users.
		findIdentity(member.getId(), member instanceof Group ? IdentityType.GROUP : IdentityType.USER);
		List<Identity> list = members.get(group.getId());
		// Refuses a link that would close a cycle: if A holds B, adding A to B finds contains("A",
		// B) true and throws.
		if (member instanceof Group && (same(member, group) || contains(member.getId(), group))) {
			throw new IllegalOperationException("Group " + member.getId() + " cannot be a member of group "
					+ group.getId() + ": a group cannot contain itself.", 0);
		}
		// Adding an existing direct member is silently ignored.
		if (list.stream().noneMatch(identity -> same(identity, member))) {
			list.add(member);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void removeMembership(Group group, Identity member)
			throws IdentityNotFoundException, InvalidPermissionException {
		checkAdministrator();
		findGroup(group.getId());
		// Only a direct membership is removed; the member may still be held through another nested
		// group.
		if (!members.get(group.getId()).removeIf(identity -> same(identity, member))) {
			throw new IdentityNotFoundException(member.getId() + " is not a member of " + group.getId() + ".", 0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IdentityProvider> getIdentityProviders() {
		List<IdentityProvider> providers = new ArrayList<IdentityProvider>();
		for (ProviderHolder holder : providerCache.getProviders()) {
			providers.add(holder.getIdentityProvider());
		}
		return providers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IdentityProvider getIdentityProvider(String providerId) {
		ProviderHolder holder = providerCache.getProvider(providerId);
		// Null when no provider has that ID.
		return holder == null ? null : holder.getIdentityProvider();
	}

	private Identity findIdentity(String identityId, IdentityType identityType) throws IdentityNotFoundException {
		// Any type other than USER is looked up among groups.
		Identity identity = identityType == IdentityType.USER ? users.get(identityId) : groups.get(identityId);
		if (identity == null) {
			throw new IdentityNotFoundException(identityId + " does not exist.", 0);
		}
		return identity;
	}

	private Group findGroup(String groupId) throws IdentityNotFoundException {
		Group group = groups.get(groupId);
		if (group == null) {
			throw new IdentityNotFoundException("Group " + groupId + " does not exist.", 0);
		}
		return group;
	}

	private void checkAdministrator() throws InvalidPermissionException {
		// Both calls are synchronized too; the caller already holds the lock, which is reentrant.
		if (!isIdentityAdministrator(getCurrentUser())) {
			throw new InvalidPermissionException("The user does not have permission to perform this action.", 0);
		}
	}

	/* Whether a group holds an identity, directly or through nested groups. */
	private boolean contains(String groupId, Identity identity) {
		// An unknown group ID, such as an absent administrators group, gives an empty list and so
		// false. The search is depth-first and relies on groups never nesting in a cycle.
		for (Identity member : members.getOrDefault(groupId, new ArrayList<Identity>())) {
			if (same(member, identity) || (member instanceof Group && contains(member.getId(), identity))) {
				return true;
			}
		}
		return false;
	}

	private static boolean same(Identity a, Identity b) {
		// Classes must match exactly, so a user and a group that share an ID are different
		// identities.
		return a.getClass() == b.getClass() && a.getId().equals(b.getId());
	}

	/* The members of a group, each group among them with its own members while depth lasts (-1: all). */
	private List<GroupMember> membersOf(Group group, int depth) {
		List<GroupMember> result = new ArrayList<GroupMember>();
		for (Identity member : members.get(group.getId())) {
			// A negative depth stays negative as it is decremented, so it nests to the end; depth
			// 2 nests one level, since each nested group is listed with depth 1 and gets empty
			// lists, and depth 0 or 1 nests nothing.
			List<GroupMember> nested = member instanceof Group && (depth < 0 || depth > 1)
					? membersOf((Group) member, depth - 1) : new ArrayList<GroupMember>();
			result.add(new GroupMember(member, group, nested));
		}
		return result;
	}

	/* The groups that hold an identity directly, each with its own memberships while depth lasts (-1: all). */
	private List<GroupMembership> membershipsOf(Identity identity, int depth) {
		List<GroupMembership> result = new ArrayList<GroupMembership>();
		for (Group group : groups.values()) {
			// Every group's direct list is scanned at each level of the tree.
			if (members.get(group.getId()).stream().anyMatch(member -> same(member, identity))) {
				result.add(new GroupMembership(group, depth < 0 || depth > 1
						? membershipsOf(group, depth - 1) : new ArrayList<GroupMembership>()));
			}
		}
		return result;
	}

	private <T extends Identity> QueryResult<T> search(Collection<T> identities, IdentityQueryOptions options) {
		List<T> matches = new ArrayList<T>();
		for (T identity : identities) {
			// With no filter, every identity matches.
			if (options.getFilter() == null || matches(options.getFilter(), identity)) {
				matches.add(identity);
			}
		}
		return page(matches, options, identity -> identity);
	}

	/* Sorts the items by their identities and returns the page that the options ask for. */
	private static <T> QueryResult<T> page(List<T> items, IdentityQueryOptions options,
			Function<T, Identity> identityOf) {
		Comparator<Identity> order = new IdentitySortProcessor().getComparator(options.getSortKeys(),
				options.getLocale());
		// Invalid sort keys throw before sorting; the list is sorted in place, and each caller
		// passes a fresh list.
		items.sort(Comparator.comparing(identityOf, order));
		// The total is the count before paging: 25 matches with start 20 and limit 10 give 5 items
		// and a total of 25.
		return new QueryResult<T>(CollectionUtil.pageCollection(items, options.getStart(), options.getLimit()),
				options.getStart(), options.getLimit(), items.size());
	}

	private static boolean matches(Expression filter, Identity identity) {
		List<Object> arguments = filter.getArguments();
		switch (filter.getFunction()) {
		case "and":
			// An empty "and" matches everything and an empty "or" matches nothing.
			return arguments.stream().allMatch(argument -> matches((Expression) argument, identity));
		case "or":
			return arguments.stream().anyMatch(argument -> matches((Expression) argument, identity));
		case "not":
			return !matches((Expression) arguments.get(0), identity);
		default:
			break;
		}
		String property = (String) arguments.get(0);
		// The property is checked before the function, so a request with both wrong reports the
		// property.
		if (!PROPERTIES.contains(property)) {
			throw new InvalidRequestException("Invalid filter property: " + property, 1200);
		}
		String actual = property(identity, property);
		String value = (String) arguments.get(1);
		switch (filter.getFunction()) {
		case "eq":
			// Groups always have a description property, but users' is always null, so "eq" on
			// description never matches a user and "ne" matches every user.
			return value.equals(actual);
		case "ne":
			return !value.equals(actual);
		case "contains":
			// A null property never matches, and the comparison is case-sensitive.
			return actual != null && actual.contains(value);
		case "startsWith":
			return actual != null && actual.startsWith(value);
		case "endsWith":
			return actual != null && actual.endsWith(value);
		default:
			throw new InvalidRequestException("Invalid filter function: " + filter.getFunction(), 1200);
		}
	}

	private static String property(Identity identity, String property) {
		switch (property) {
		case "id":
			return identity.getId();
		case "name":
			return identity.getName();
		case "providerId":
			return identity.getProviderId();
		default:
			// Only "description" reaches here, since callers accept just the four listed names;
			// users have none.
			return identity instanceof Group ? ((Group) identity).getDescription() : null;
		}
	}

	/* Orders identities by id, name, description or providerId; by name when no key is given. */
	private static class IdentitySortProcessor extends AbstractSortProcessor<Identity> {

		@Override
		public Comparator<Identity> getDefaultComparator(Locale locale) {
			// With no keys given, identities are ordered ascending by name.
			return getComparator(new SortKey("name", true), locale);
		}

		@Override
		protected Comparator<Identity> getComparator(SortKey key, Locale locale) {
			String property = key.getKeyName();
			if (!PROPERTIES.contains(property)) {
				// An unknown key throws before any comparison is made.
				throw createInvalidSortException(property);
			}
			// Null values, such as user descriptions, sort first when ascending and last when a
			// key is reversed.
			return Comparator.comparing(identity -> property(identity, property),
					Comparator.nullsFirst(new SASStringComparator(locale)));
		}
	}
}
