/*
 * Checks, against one seeded world of orgs, users and projects, which projects, contracts, orgs
 * and users the permission helpers yield for a user. seed rebuilds that world before every test
 * through PermissionSeeds: it clears the ORM, the permission grants and the exclusion rows, zeroes
 * the current user and org, and saves the orgs, users, projects, the view permission item, two
 * roles and the team rows for P2 and P4. Each test then adds grants, settings, bills or app
 * parameters and compares the helper results with expected ids as sorted sets. Later assertions in
 * a test see every parameter and grant added before them, so the order of steps in a test matters.
 */
package kd.pmgt.pmbs.business.helper.project;

import static kd.pmgt.pmbs.business.helper.project.PermissionSeeds.APP;
import static kd.pmgt.pmbs.business.helper.project.PermissionSeeds.BILL;
import static kd.pmgt.pmbs.business.helper.project.PermissionSeeds.VIEW_ITEM;
import static kd.pmgt.pmbs.business.helper.project.PermissionSeeds.member;
import static kd.pmgt.pmbs.business.helper.project.PermissionSeeds.org;
import static kd.pmgt.pmbs.business.helper.project.PermissionSeeds.param;
import static kd.pmgt.pmbs.business.helper.project.PermissionSeeds.project;
import static kd.pmgt.pmbs.business.helper.project.PermissionSeeds.rec;
import static kd.pmgt.pmbs.business.helper.project.PermissionSeeds.role;
import static kd.pmgt.pmbs.business.helper.project.PermissionSeeds.setting;
import static kd.pmgt.pmbs.business.helper.project.PermissionSeeds.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;

/**
 * The projects, orgs and users a user may see, as list, form and operation plug-ins
 * ask for them. World: root R(1) with business units A(10), B(20) (views 15 and 01) and departments
 * A1(11), B1(21) (view 01); user 1001 heads A1, 1002 and 1003 work in B1, 1004 has none. Projects:
 * P1 made in A, approved in A1; P2 made and approved in B; P3 made in A1, no approval; P4 made and
 * approved in B1; P5 made in A but not audited. 1002 is on P2's team with a role holding the view
 * item and on P4's with a role that does not.
 */
class ProjectPermissionTest {
    /**
     * Seeded records, reassigned in seed before each test: r, a, b, a1, b1 are orgs 1, 10, 20, 11
     * and 21, head, member, outsider and exUser are users 1001 to 1004, p1 to p5 are projects 501
     * to 505, and viewRole is role 901.
     */
    private DynamicObject r, a, b, a1, b1, head, member, outsider, exUser, p1, p2, p3, p4, p5, viewRole;

    @BeforeEach
    void seed() {
        ORM.reset();
        PermissionServiceHelper.reset();
        // Cleared on its own because PermissionSeeds.setting writes t_pmbs_exclusionproj by direct
        // SQL beside the saved setting.
        PermissionSeeds.clearExclusions();
        // Current user and org start at 0; tests that rely on the request context set them before
        // calling a helper.
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
        // A return limit of 1000 on the approval bill stays far above the seeded project count;
        // the combo-item test lowers it to 1 to force the cut.
        ParameterReader.setBillParameter("pmas_pro_approval", "maxreturndata", 1000);
        // R is top-level in views 15 and 1, and A and B sit under it in both; A1 and B1 are placed
        // only in view 1, so view 15 holds just R, A and B.
        r = org(1, null, 15, 1);
        a = org(10, r, 15, 1);
        b = org(20, r, 15, 1);
        a1 = org(11, a, 1);
        b1 = org(21, b, 1);
        // user takes (department, heads it) pairs: 1001 heads A1, 1002 and 1003 are plain members
        // of B1, and 1004 gets no department rows.
        head = user(1001, a1, true);
        member = user(1002, b1, false);
        outsider = user(1003, b1, false);
        exUser = user(1004);
        // project takes (id, create org, approval org); a null approval org, as for P3 and P5,
        // saves no approval row.
        p1 = project(501, a, a1);
        p2 = project(502, b, b);
        p3 = project(503, a1, null);
        p4 = project(504, b1, b1);
        p5 = project(505, a, null);
        // P5 is saved audited (C) by project, then re-saved with status A so that it is no longer
        // audited.
        p5.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[]{p5});
        // Saves VIEW_ITEM and maps the bill's view and delete operations to it, so the audit
        // operation checked later has no item.
        PermissionSeeds.viewPermItem();
        // Role 901 gets a row carrying item number view on the bill; role 902 below gets one
        // carrying other.
        viewRole = role(901, "view");
        // Neither team row of 1002 is marked in charge, so only the role decides its access to P2
        // and P4.
        member(p2, member, viewRole, false);
        member(p4, member, role(902, "other"), false);
    }

    /**
     * Primary keys as a TreeSet, so a failed assertion prints the ids in ascending order.
     */
    private static Set<Long> ids(DynamicObject... records) {
        return Arrays.stream(records).map(o -> (Long) o.getPkValue()).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Copies a helper result into a TreeSet so both sides of an assertion print sorted.
     */
    private static Set<Long> sorted(Set<Long> ids) {
        return new TreeSet<>(ids);
    }

    /**
     * Uses the standard project filter, fixes the third argument at true, and passes ctrl as the
     * strong-control flag; orgIds may be null, as the teams-off assertions do.
     */
    private Set<Long> hasPermProjects(DynamicObject user, boolean ctrl, List<Long> orgIds) {
        return sorted(ProjectTeamPermissionHelper.loadHasPermProjects(ProjectF7FilterHelper.getProjectQFilter(), ctrl,
                true, (Long) user.getPkValue(), orgIds, APP, BILL));
    }

    /**
     * Org ids ascending in a mutable list, e.g. orgIds(b, a) gives [10, 20].
     */
    private static List<Long> orgIds(DynamicObject... orgs) {
        return new ArrayList<>(ids(orgs));
    }

    // The sources a user's projects come from, and a user without any grant
    @Test
    void loadHasPermProjectsMergesTheUsersGrants() {
        // department head of A1: approvals in A1 and projects made there
        assertEquals(ids(p1, p3), hasPermProjects(head, true, orgIds(a, b)));
        // team member under strong control: team projects only
        assertEquals(ids(p2, p4), hasPermProjects(member, true, orgIds(a, b)));
        // without strong control also the projects of the given orgs; P5 is not audited
        assertEquals(ids(p1, p2, p4), hasPermProjects(member, false, orgIds(a)));
        // exception person on B and below, P2 excluded
        setting(801, exUser, b, true, Collections.singletonList(p2));
        // The setting on B with subordinates covers B and B1, whose audited approvals are P2 and
        // P4; P2 is excluded, leaving only P4.
        assertEquals(ids(p4), hasPermProjects(exUser, true, orgIds(a, b)));
        // teams off: the permission orgs of the view item only
        param("enableteamperm", "false", null);
        // The grant to B yields P2 alone; P4, made and approved in B1, is not returned, and 1003
        // without any grant gets nothing.
        PermissionServiceHelper.grantPermOrgs(1002L, VIEW_ITEM, new HashSet<>(orgIds(b)));
        assertEquals(ids(p2), hasPermProjects(member, true, null));
        assertEquals(ids(), hasPermProjects(outsider, true, null));
        // a super user sees the projects of all business units
        PermissionServiceHelper.setSuperUser(1003L, true);
        // As super user 1003 gets P1 and P2, made in business units A and B; P3 and P4 are made in
        // departments and P5 is not audited.
        assertEquals(ids(p1, p2), hasPermProjects(outsider, true, null));
    }

    // The loadProject* sources on their own
    @Test
    void loadProjectSourcesAddToTheGivenSet() {
        // The set starts with 9 so the assertion shows each source adds to it instead of replacing
        // it.
        Set<Long> found = new HashSet<>(Collections.singleton(9L));
        ProjectTeamPermissionHelper.loadProjectByTeam(found, 1002L, null, APP, BILL);
        // With an empty org list beside the team source, the result is 9 plus 1002's team projects
        // 502 and 504.
        ProjectTeamPermissionHelper.loadProjectByOrg(found, 1002L, new ArrayList<>(), APP, BILL);
        assertEquals(new TreeSet<>(Arrays.asList(9L, 502L, 504L)), sorted(found));
        found.clear();
        // The super-user source limited to B1 gives P4, the only project made in B1.
        ProjectTeamPermissionHelper.loadProjectBySuper(found, ProjectF7FilterHelper.getProjectQFilter(), orgIds(b1));
        assertEquals(ids(p4), sorted(found));
        // team projects inside the orgs, and those outside the permission orgs
        found.clear();
        // Limited to B, 1002's team projects give P2; P4, made in B1, is left out.
        ProjectTeamPermissionHelper.loadProjectTeamProsByOrg(found, 1002L, orgIds(b));
        assertEquals(ids(p2), sorted(found));
        found.clear();
        PermissionServiceHelper.grantPermOrgs(1002L, VIEW_ITEM, new HashSet<>(orgIds(b)));
        // With B granted, 1002's team project outside the permission orgs is P4, made in B1.
        ProjectTeamPermissionHelper.loadProjectsByNoPermOrg(found, 1002L, APP, BILL);
        assertEquals(ids(p4), sorted(found));
        // 1003 holds no exception-person setting, so the exception source is empty.
        assertTrue(ProjectTeamPermissionHelper.loadProjectByExUser(1003L, ProjectF7FilterHelper.getProjectQFilter()).isEmpty());
    }

    // One project's operation check, with the exception-person, leader and role rules
    @Test
    void judgeIsHasProOpPermChecksOneProject() {
        // 1003 is on no team yet passes an audit on P2, the operation that seed maps to no
        // permission item.
        assertEquals("true", ProjectTeamPermissionHelper.judgeIsHasProOpPerm(502L, BILL, "audit", 1003L).get("hasPerm"));
        // Project id 0 gives an empty map, with neither hasPerm nor noHasPerm.
        assertTrue(ProjectTeamPermissionHelper.judgeIsHasProOpPerm(0L, BILL, "view", 1003L).isEmpty());
        // 1002 holds the view item on P2 through role 901.
        assertEquals("true", ProjectTeamPermissionHelper.judgeIsHasProOpPerm(502L, BILL, "view", 1002L).get("hasPerm"));
        // On P4, 1002's role 902 lacks the view item, so the refusal names project pro504 and the
        // item name saved by viewPermItem.
        assertEquals("您没有“pro504”项目的“查看”操作权限，请检查项目团队中的角色。",
                ProjectTeamPermissionHelper.judgeIsHasProOpPerm(504L, BILL, "view", 1002L).get("noHasPerm"));
        // 1003 is neither on P2's team nor holds a setting, giving the membership refusal instead
        // of the role one.
        assertEquals("您没有“pro502”项目的操作权限，请检查当前用户是否是项目团队成员或项目管理例外人员。",
                ProjectTeamPermissionHelper.judgeIsHasProOpPerm(502L, BILL, "view", 1003L).get("noHasPerm"));
        // the head of A1 may view P1, approved in A1, but not delete it
        assertEquals("true", ProjectTeamPermissionHelper.judgeIsHasProOpPerm(501L, BILL, "view", 1001L).get("hasPerm"));
        // Delete is mapped to the same item as view, yet the head's access to P1 through the A1
        // approval does not extend to it.
        assertTrue(ProjectTeamPermissionHelper.judgeIsHasProOpPerm(501L, BILL, "delete", 1001L).containsKey("noHasPerm"));
        // the project leader of the new team, until an audited adjustment names another
        rec("pmas_team", "project", p2, "org", b, "billstatus", "C", "type", "NEW", "proleader", outsider);
        // An audited NEW team bill naming 1003 as leader lets 1003 pass on P2 where it was refused
        // above.
        assertEquals("true", ProjectTeamPermissionHelper.judgeIsHasProOpPerm(502L, BILL, "view", 1003L).get("hasPerm"));
        assertTrue(ProjectTeamPermissionHelper.judgeIfProLeader(502L, 1003L));
        // Of the two audited adjustments, the one audited at 1000 ms names 1001 and the one at 0
        // ms names 1003, so the later audit date wins although 1003's row is saved last.
        rec("pmas_teamadjust", "project", p2, "billstatus", "C", "type", "ADJUST", "proleader", head, "auditdate", new Date(1000));
        rec("pmas_teamadjust", "project", p2, "billstatus", "C", "type", "ADJUST", "proleader", outsider, "auditdate", new Date(0));
        assertFalse(ProjectTeamPermissionHelper.judgeIfProLeader(502L, 1003L));
        assertTrue(ProjectTeamPermissionHelper.judgeIfProLeader(502L, 1001L));
        // exception person on B and below with the view role, P2 excluded
        setting(801, exUser, b, true, Collections.singletonList(p2), viewRole);
        // The setting on B with subordinates carries the view role; P4, approved in B1, gets both
        // hasPerm and hasViewPerm.
        Map<String, String> onP4 = ProjectTeamPermissionHelper.judgeProjectPermByExUser(1004L, BILL, "view", 504L);
        assertEquals("true", onP4.get("hasPerm"));
        assertEquals("true", onP4.get("hasViewPerm"));
        // P2 lies under B but is excluded, so hasViewPerm is false; P1 lies in A, outside the
        // setting, so hasPerm is false.
        assertEquals("false", ProjectTeamPermissionHelper.judgeProjectPermByExUser(1004L, BILL, "view", 502L).get("hasViewPerm"));
        assertEquals("false", ProjectTeamPermissionHelper.judgeProjectPermByExUser(1004L, BILL, "view", 501L).get("hasPerm"));
        // The general check admits 1004 on P4 through the same setting, with no team membership.
        assertEquals("true", ProjectTeamPermissionHelper.judgeIsHasProOpPerm(504L, BILL, "view", 1004L).get("hasPerm"));
        // teams off: any project may be operated on
        param("enableteamperm", "false", null);
        // With enableteamperm false, the same call that refused 1003 on P2 above now passes.
        assertEquals("true", ProjectTeamPermissionHelper.judgeIsHasProOpPerm(502L, BILL, "view", 1003L).get("hasPerm"));
    }

    /**
     * Runs the bulk check as a list would: the current user is set to the checked user, that
     * user's special org map is loaded, and permOrgList is replaced by A and B before the call.
     */
    private Map<Long, Boolean> judgeBulk(DynamicObject user, Set<Long> projects, String operation) {
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        Map<String, Set<Long>> permOrgMap = ProjectTeamPermissionHelper.getOtherSpecialOrgMap((Long) user.getPkValue());
        permOrgMap.put("permOrgList", new HashSet<>(orgIds(a, b)));
        return ProjectTeamPermissionHelper.judgeIsHasProOpPerm(projects, BILL, operation, (Long) user.getPkValue(), permOrgMap);
    }

    /**
     * Expected id-to-flag map from alternating pairs; ids pass through Number so int literals
     * become longs, e.g. perm(501, true) maps 501L to true.
     */
    private static Map<Long, Boolean> perm(Object... pairs) {
        Map<Long, Boolean> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(((Number) pairs[i]).longValue(), (Boolean) pairs[i + 1]);
        }
        return map;
    }

    // Many projects at once: team roles, department head, exception person and its exclusions
    @Test
    void judgeIsHasProOpPermChecksManyProjects() {
        Set<Long> projects = ids(p1, p2, p3, p4);
        // An empty project set gives an empty map.
        assertTrue(judgeBulk(member, new HashSet<>(), "view").isEmpty());
        // Audit has no item on the bill, so 1003 passes on every project.
        assertEquals(perm(501, true, 502, true, 503, true, 504, true), judgeBulk(outsider, projects, "audit"));
        // 1002 passes only on P2; P4 fails on role 902, and P1 and P3 have no team row for 1002.
        assertEquals(perm(501, false, 502, true, 503, false, 504, false), judgeBulk(member, projects, "view"));
        // head joins P3's team in charge, with no role.
        member(p3, head, null, true);
        // head gets P1 through the A1 approval and P3 as the member in charge; P2 and P4, in B and
        // B1, fail.
        assertEquals(perm(501, true, 502, false, 503, true, 504, false), judgeBulk(head, projects, "view"));
        // an exception setting on A1 grants P1 and its exclusion of P2 overrides the team grant
        setting(801, member, a1, false, Collections.singletonList(p2));
        // The setting on A1 without subordinates grants P1, approved in A1, but not P3, made in A1
        // with no approval.
        assertEquals(perm(501, true, 502, false, 503, false, 504, false), judgeBulk(member, projects, "view"));
        // without strong control the permission orgs' projects are granted too
        param("isteamperm", "false", null);
        // P1 is not in the checked set, yet it comes back true once isteamperm is off; P2 stays
        // false under the exclusion.
        assertEquals(perm(501, true, 502, false, 503, false, 504, false), judgeBulk(member, ids(p2, p3, p4), "view"));
    }

    // Special, shared and permission orgs, and the permission item id
    @Test
    void specialSharedAndPermOrgs() {
        // A relation from business unit A to department A1 makes A the result of the shared-unit
        // lookup for A1.
        rec("bos_org_orgrelation_dept", "fromorg", a, "toorg", a1);
        assertEquals(orgIds(a), ProjectTeamPermissionHelper.loadShareOrgUnitsByAdminOrg(orgIds(a1)));
        // The setting on B with subordinates has no exclusions and no roles.
        setting(801, head, b, true, Collections.emptyList());
        member(p2, head, viewRole, false);
        // An audited NEW team bill of P2 in B, with 1001 on P2's team.
        rec("pmas_team", "project", p2, "org", b, "billstatus", "C", "type", "NEW");
        RequestContext.get().setCurrUserId(1001L);
        Map<String, Set<Long>> orgMap = ProjectTeamPermissionHelper.getOtherSpecialOrgMap(1001L);
        // 1001 heads A1, and A comes back with it in the charge list.
        assertEquals(ids(a, a1), sorted(orgMap.get("chargeOrgList")));
        // The subordinate setting on B widens to B and B1.
        assertEquals(ids(b, b1), sorted(orgMap.get("projectPersonSettingOrgList")));
        // The team org is B, from the team bill of P2.
        assertEquals(ids(b), sorted(orgMap.get("projectTeamOrgList")));
        param("orgUnitAllocateDept", "false", null);
        // With orgUnitAllocateDept false, the same lookup that returned A now returns nothing.
        assertTrue(ProjectTeamPermissionHelper.loadShareOrgUnitsByAdminOrg(orgIds(a1)).isEmpty());

        // Before any grant 1002 has no permission orgs for the item in view 15.
        assertTrue(ProjectTeamPermissionHelper.getAllPermOrgsByPermItem("15", 1002L, APP, BILL, VIEW_ITEM).isEmpty());
        PermissionServiceHelper.grantPermOrgs(1002L, VIEW_ITEM, new HashSet<>(orgIds(a)));
        assertEquals(orgIds(a), ProjectTeamPermissionHelper.getAllPermOrgsByPermItem("15", 1002L, APP, BILL, VIEW_ITEM));
        // A null grant widens to every org in view 15, which is R, A and B.
        PermissionServiceHelper.grantPermOrgs(1002L, VIEW_ITEM, null);
        assertEquals(ids(r, a, b), sorted(new HashSet<>(ProjectTeamPermissionHelper.getAllPermOrgsByPermItem("15", 1002L, APP, BILL, VIEW_ITEM))));

        // Item ids are found by the item number saved in viewPermItem.
        assertEquals(VIEW_ITEM, ProjectTeamPermissionHelper.getPermItemId("view"));
        assertEquals("", ProjectTeamPermissionHelper.getPermItemId("nothing"));
    }

    // Contracts of the permitted projects, and projects of business bills
    @Test
    void contractsAndBillsOfProjects() {
        DynamicObject c1 = rec("pmct_contracttpl", "project", p1, "billstatus", "C");
        DynamicObject c2 = rec("pmct_contracttpl", "project", p2, "billstatus", "C");
        DynamicObject c3 = rec("pmct_contracttpl", "project", 0L, "billstatus", "C");
        rec("pmct_contracttpl", "project", 0L, "billstatus", "A");
        rec("pmct_contracttpl", "project", p1, "billstatus", "A");
        rec("pmct_contracttpl", "project", p3, "billstatus", "C");
        QFilter audited = new QFilter("billstatus", "=", "C");
        // Contracts of 501 and 502 pass, and so does c3, whose project is 0; the unaudited rows
        // and P3's contract do not.
        assertEquals(ids(c1, c2, c3), sorted(ProjectTeamPermissionHelper.loadPermContract(audited, Arrays.asList(501L, 502L))));
        assertEquals(ids(c1), sorted(ProjectTeamPermissionHelper.loadPermContract(audited, Collections.singletonList(501L))));
        // An empty project list still returns the audited contract with project 0.
        assertEquals(ids(c3), sorted(ProjectTeamPermissionHelper.loadPermContract(audited, new ArrayList<>())));

        rec("pmas_team", "project", p1, "org", a);
        rec("pmas_team", "project", p2, "org", b);
        rec("pmas_team", "project", 0L, "org", a);
        List<QFilter> filters = new ArrayList<>(Collections.singletonList(new QFilter("org", "in", orgIds(a, b))));
        // The team bill with project 0 adds no project to P1 and P2.
        assertEquals(ids(p1, p2), sorted(ProjectTeamPermissionHelper.loadProjectsByBizBill(filters, "project", "pmas_team")));
        // No filters at all gives an empty result, not every bill's project.
        assertTrue(ProjectTeamPermissionHelper.loadProjectsByBizBill(new ArrayList<>(), "project", "pmas_team").isEmpty());
    }

    /**
     * One filter container holding one grid of the given columns, from which getOrgFilter and
     * getProjectFilter return the very column objects in projectPermFilterOnAList.
     */
    private static ListView listView(String formId, CommonFilterColumn... columns) {
        ListView view = new ListView(formId, formId);
        view.getFormShowParameter().setAppId(APP);
        FilterContainer container = new FilterContainer("filtercontainerap");
        FilterGridView grid = new FilterGridView("filtergridview");
        grid.getItems().addAll(Arrays.asList(columns));
        container.getItems().add(grid);
        view.addControl(container);
        return view;
    }

    // The open projects of the orgs as the items of a list's project filter
    @Test
    void setProjectNotCloseComboItemsFillsTheProjectFilter() {
        // Project 506 in A is saved with a prostatus value, and the expected items leave it out.
        DynamicObject closed = project(506, a, null);
        closed.set("prostatus", 1000003L);
        SaveServiceHelper.save(new DynamicObject[]{closed});
        // This team row puts P2 under A, so P2 is among A's items though made in B.
        rec("pmas_team", "project", p2, "org", a);
        CommonFilterColumn projectColumn = new CommonFilterColumn("project.name", "bd_project");
        ListView view = listView(BILL, new CommonFilterColumn("org.name", "bos_org"), projectColumn);
        // The list's billFormId custom parameter names pmas_team, the bill whose row links P2 to
        // A.
        view.getFormShowParameter().getCustomParams().put("billFormId", "pmas_team");
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);
        ProjectTeamPermissionHelper.setProjectNotCloseComboItems(plugin, orgIds(a));
        // Item values are the project ids as strings.
        assertEquals(new TreeSet<>(Arrays.asList("501", "502")),
                projectColumn.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toCollection(TreeSet::new)));
        // Captions carry the project name, e.g. pro501 for id 501.
        assertEquals("pro501", projectColumn.getComboItems().stream().filter(i -> "501".equals(i.getId()))
                .findFirst().get().getCaption().getLocaleValue());
        assertTrue(view.getTipNotifications().isEmpty());
        // more projects than the approval bill's return limit: a tip, and the list is cut
        ParameterReader.setBillParameter("pmas_pro_approval", "maxreturndata", 1);
        // With a limit of 1, the two open projects of A exceed it.
        ProjectTeamPermissionHelper.setProjectNotCloseComboItems(plugin, orgIds(a));
        assertEquals(1, projectColumn.getComboItems().size());
        assertEquals(1, view.getTipNotifications().size());
    }

    // The F7 / list filter of the projects a user may pick
    @Test
    void projectF7FilterLimitsTheListToPermittedProjects() {
        // Projects 507 in B and 508 in R carry systemtype OTHER; projectrange then admits both
        // system types.
        DynamicObject other = project(507, b, null);
        other.set("systemtype", "OTHER");
        SaveServiceHelper.save(new DynamicObject[]{other});
        DynamicObject otherOutside = project(508, r, null);
        otherOutside.set("systemtype", "OTHER");
        SaveServiceHelper.save(new DynamicObject[]{otherOutside});
        param("projectrange", "PMGT,OTHER", null);
        RequestContext.get().setCurrUserId(1002L);
        FormView view = new FormView(BILL, null);
        view.getFormShowParameter().setAppId(APP);
        // 1002 gets its team projects P2 and P4 plus 507, the OTHER project in B; 508 lies in R,
        // outside A and B.
        assertEquals(ids(p2, p4, other), sorted(ProjectF7FilterHelper.loadHasPermProjectList(view, orgIds(a, b))));
        ListShowParameter lookup = new ListShowParameter();
        ProjectF7FilterHelper.setProjectF7QFilter(view, lookup, orgIds(a, b));
        List<QFilter> filters = lookup.getListFilterParameter().getQFilters();
        // The lookup gets a single filter which, run against bd_project, selects the same three
        // projects.
        assertEquals(1, filters.size());
        assertEquals(ids(p2, p4, other), sorted(ORM.select("bd_project", filters.toArray(new QFilter[0])).stream()
                .map(o -> (Long) o.getPkValue()).collect(Collectors.toSet())));
        // By org list only the team projects come back, without the OTHER project.
        assertEquals(ids(p2, p4), sorted(ProjectF7FilterHelper.getProjectF7QFilterByOrgList(view, orgIds(a, b))));
        // PMGT projects with an audited approval: P1, P2 and P4; P3 and P5 have none.
        assertEquals(ids(p1, p2, p4), sorted(ProjectF7FilterHelper.getPMGTProjectIds()));
        // teams off: the projects of all the user's permission orgs; nothing without a grant
        param("enableteamperm", "false", null);
        PermissionServiceHelper.grantPermOrgs(1002L, VIEW_ITEM, new HashSet<>(orgIds(b)));
        // With teams off and B granted, the projects made in B come back: P2 and 507.
        assertEquals(ids(p2, other), sorted(ProjectF7FilterHelper.getProjectF7QFilterByAllPermOrgList(view)));
        RequestContext.get().setCurrUserId(1003L);
        // 1003 holds no grant, so the list is empty.
        assertTrue(ProjectF7FilterHelper.getProjectF7QFilterByAllPermOrgList(view).isEmpty());
        // With an empty list both OTHER projects come back, whatever their org.
        assertEquals(ids(other, otherOutside), sorted(ProjectF7FilterHelper.getOtherCloudProjectIdList(new ArrayList<>())));
    }

    // The orgs picked on a list, and the projects of its bills that the user may view
    @Test
    void projectPermFilterOnAList() {
        CommonFilterColumn orgColumn = new CommonFilterColumn("org.name", "bos_org");
        CommonFilterColumn projectColumn = new CommonFilterColumn("project.name", "bd_project");
        ListView view = listView(BILL, orgColumn, projectColumn);
        // Columns are found in the grid by their field name.
        assertSame(orgColumn, ProjectPermFilterHelper.getOrgFilter(view, "org"));
        assertSame(projectColumn, ProjectPermFilterHelper.getProjectFilter(view));
        RequestContext.get().setCurrUserId(1002L);
        PermissionServiceHelper.grantPermOrgs(1002L, VIEW_ITEM, new HashSet<>(orgIds(b)));
        // no filters yet: the column's defaults, else all orgs with the view item
        orgColumn.getDefaultValues().add("10");
        // With no control filters yet, the column's default 10 gives A.
        assertEquals(orgIds(a), ProjectPermFilterHelper.getOrgFilterIdList(view, "org", "org.id"));
        orgColumn.getDefaultValues().clear();
        // Without defaults it falls back to the orgs granted the view item, which is B.
        assertEquals(orgIds(b), ProjectPermFilterHelper.getOrgFilterIdList(view, "org", "org.id"));
        // picked orgs replace the defaults; a blank pick clears them
        ControlFilters filters = new ControlFilters();
        view.setControlFilters(filters);
        filters.setFilter("org.id", Arrays.asList("20", "10", "20"));
        orgColumn.getDefaultValues().add("10");
        // The picked ids 20, 10, 20 give A and B once each, and replace the column defaults with
        // the picked values.
        assertEquals(ids(a, b), sorted(new HashSet<>(ProjectPermFilterHelper.getOrgFilterIdList(view, "org", "org.id"))));
        assertEquals(Arrays.asList("20", "10", "20"), orgColumn.getDefaultValues());
        filters.setFilter("org.id", Collections.singletonList(""));
        // A blank pick falls back to the granted org B and empties the defaults.
        assertEquals(orgIds(b), ProjectPermFilterHelper.getOrgFilterIdList(view, "org", "org.id"));
        assertTrue(orgColumn.getDefaultValues().isEmpty());
        assertTrue(ProjectPermFilterHelper.isFilterFieldSelectedNoLimit(view, "org.id"));
        // A field with no filter set, project.id, also counts as unlimited.
        assertTrue(ProjectPermFilterHelper.isFilterFieldSelectedNoLimit(view, "project.id"));
        filters.setFilter("org.id", Arrays.asList("10", "20"));
        // A pick of real ids is a limit.
        assertFalse(ProjectPermFilterHelper.isFilterFieldSelectedNoLimit(view, "org.id"));

        rec(BILL, "org", a, "project", p1);
        rec(BILL, "org", b, "project", p2);
        rec(BILL, "org", b, "project", p4);
        rec(BILL, "org", r, "project", p5);
        Map<String, Set<Long>> orgMap = ProjectPermFilterHelper.getHasPermOrgMap(view, "org", "org.id");
        assertEquals(ids(a, b), sorted(orgMap.get("permOrgList")));
        // Of the bills in A and B, 1002 gets only P2, where its role holds the view item; P4 fails
        // on role 902 and P1 has no team row for 1002.
        assertEquals(ids(p2), sorted(ProjectPermFilterHelper.getHasPermProjectList(view, orgMap, "org", "project")));
        RequestContext.get().setCurrUserId(1003L);
        // 1003 is on no team, so none of the bills' projects come back.
        assertEquals(ids(), sorted(ProjectPermFilterHelper.getHasPermProjectList(view,
                ProjectPermFilterHelper.getHasPermOrgMap(view, "org", "org.id"), "org", "project")));
        // an out-contract list only reads bills paid out
        rec("pmct_outcontract", "org", b, "project", p2, "paydirection", "in");
        RequestContext.get().setCurrUserId(1002L);
        // The only out-contract row has paydirection in, so the list yields nothing.
        assertTrue(ProjectPermFilterHelper.getHasPermProjectList(listView("pmct_outcontract"), orgMap, "org", "project").isEmpty());
    }

    // Field keys from metadata, and the app's system parameters
    @Test
    void fieldKeysAndSystemParameters() {
        MainEntityType entity = new MainEntityType("pmas_keybill");
        entity.addProperty(new BasedataProp("pro", "bd_project"));
        EntityMetadataCache.register(entity);
        FormMetadataCache.register(new FormConfig("pmas_keybill", "pmas_keybill", APP));
        FormMetadataCache.register(new FormConfig("pmpt_promeettaskmonitor", "pmpt_promeettaskmonitor", APP));
        // pmas_keybill has no main org set, so the org filter key is org.id.
        assertEquals("org.id", ProjectPermFilterHelper.getOrgFilterKey("pmas_keybill"));
        // The meeting-task monitor form reads its org through the project's create org.
        assertEquals("project.pmascreateorg", ProjectPermFilterHelper.getOrgKey("pmpt_promeettaskmonitor"));
        entity.setMainOrg("useorg");
        // Once a main org is set, the org key is that field.
        assertEquals("useorg", ProjectPermFilterHelper.getOrgKey("pmas_keybill"));
        // The basedata property pro on bd_project gives the project filter key pro.id.
        assertEquals("pro.id", ProjectPermFilterHelper.getProjectFilterKey("pmas_keybill"));
        // An unregistered form falls back to project.
        assertEquals("project", ProjectPermFilterHelper.getProjectKey("pmas_nokeybill"));

        // Before any parameter is saved these defaults apply.
        assertTrue(ProjectPermFilterHelper.getEnableProTeamPermSysParam());
        assertTrue(ProjectPermFilterHelper.getTeamPermSysParam());
        assertFalse(ProjectPermFilterHelper.getProApprovalAsyncAuditSysParam());
        assertTrue(ProjectPermFilterHelper.getEnableProBudgetSysParam());
        assertFalse(ProjectPermFilterHelper.getCustomProjectPermSysParam());
        assertFalse(ProjectPermFilterHelper.getMultiCurrencySysParam());
        assertTrue(ProjectPermFilterHelper.getOrgUnitAllocateDeptSysParam());
        param("isteamperm", "FALSE", null);
        param("enableteamperm", "off", null);
        param("isproasyncaudit", true, null);
        param("enableprobudgetctrol", "false", null);
        param("customprojectperm", "TRUE", null);
        param("MulticurrencySupport", "true", null);
        assertFalse(ProjectPermFilterHelper.getTeamPermSysParam());
        // FALSE turns isteamperm off and the Boolean true turns isproasyncaudit on, while off
        // leaves enableteamperm on.
        assertTrue(ProjectPermFilterHelper.getEnableProTeamPermSysParam());
        assertTrue(ProjectPermFilterHelper.getProApprovalAsyncAuditSysParam());
        assertFalse(ProjectPermFilterHelper.getEnableProBudgetSysParam());
        assertTrue(ProjectPermFilterHelper.getCustomProjectPermSysParam());
        assertTrue(ProjectPermFilterHelper.getMultiCurrencySysParam());
    }

    /**
     * Runs the user filter against bos_user and returns the matched ids sorted.
     */
    private static Set<Long> usersOf(QFilter filter) {
        return ORM.select("bos_user", new QFilter[]{filter}).stream().map(o -> (Long) o.getPkValue())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    // The departments whose users the current user may see, widened by the person-separation pattern
    @Test
    void userOrgRangesFollowThePersonSeparationPattern() {
        // A and B carry patterns 7 and 8; the personseparate parameters below use matching values
        // for A and for C.
        a.set("pattern", 7L);
        b.set("pattern", 8L);
        SaveServiceHelper.save(new DynamicObject[]{a, b});
        // C (30) is a business unit in view 15 only, related to department B1.
        DynamicObject c = org(30, r, 15);
        rec("bos_org_orgrelation_dept", "fromorg", c, "toorg", b1);
        RequestContext.get().setOrgId(10L);
        // parameter off: every admin org
        assertEquals(ids(r, a, b, a1, b1), sorted(new HashSet<>(UserOrgRangeHelper.getUserOrgRanges(1001L))));
        param("openpersonseparate", "true", null);
        param("personseparate", "7", a);
        param("personseparate", "8", c);
        // Login org A with pattern 7 gives A and its department A1.
        assertEquals(ids(a, a1), sorted(new HashSet<>(UserOrgRangeHelper.getUserOrgRanges(1001L))));
        // a business unit that is no admin org goes through its related admin orgs
        RequestContext.get().setOrgId(30L);
        // C has parameter 8, matching B's pattern, and its relation to B1 gives the range B and
        // B1.
        assertEquals(ids(b, b1), sorted(new HashSet<>(UserOrgRangeHelper.getUserOrgRanges(1001L))));
        // no pattern for the login org: the root
        RequestContext.get().setOrgId(20L);
        // B (20) has no personseparate parameter of its own, leaving only the root.
        assertEquals(orgIds(r), UserOrgRangeHelper.getUserOrgRanges(1001L));

        RequestContext.get().setOrgId(10L);
        // Project 0: only the users of departments in range A and A1, that is 1001.
        assertEquals(ids(head), usersOf(UserOrgRangeHelper.loadUserOrgRanges(1001L, 0L)));
        // For P2, its team member 1002 joins 1001.
        assertEquals(ids(head, member), usersOf(UserOrgRangeHelper.loadUserOrgRanges(1001L, 502L)));
        // P4's team holds only 1002.
        assertEquals(Collections.singletonList(1002L), UserOrgRangeHelper.loadTeamUserByProject(504L));

        // from the user's own departments: A1 lies in A, whose pattern widens it to A and A1
        assertEquals(ids(head), usersOf(UserOrgRangeHelper.loadUserOrgRangesByPermOrg("1001", APP, BILL)));
        Set<Long> units = new HashSet<>();
        // Walking up from A1 collects the business units A and R.
        UserOrgRangeHelper.getParentOrgUnitsByAdminOrg(new ArrayList<>(orgIds(a1)), units, new HashSet<>());
        assertEquals(ids(r, a), sorted(units));
        // B1's superiors have no pattern, and a user without departments: all admin orgs
        assertEquals(ids(head, member, outsider), usersOf(UserOrgRangeHelper.loadUserOrgRangesByPermOrg("1002", APP, BILL)));
        assertEquals(ids(head, member, outsider), usersOf(UserOrgRangeHelper.loadUserOrgRangesByPermOrg("1004", APP, BILL)));
        // a pattern on the root too: A1 keeps the pattern of its nearest superior A
        r.set("pattern", 9L);
        SaveServiceHelper.save(new DynamicObject[]{r});
        param("personseparate", "9", r);
        // The root's pattern 9 with its parameter leaves 1001 at A and A1, the pattern of A.
        assertEquals(ids(head), usersOf(UserOrgRangeHelper.loadUserOrgRangesByPermOrg("1001", APP, BILL)));
    }
}
