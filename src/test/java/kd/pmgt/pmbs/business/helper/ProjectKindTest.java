/*
 * Exercises the project kind helpers against the records from ProjectKindSeeds, which are reseeded
 * before every test and cleared after it. The tree builders return JSON, and the seeds' outline
 * flattens it to "parentid>id text" strings, so each expected string shows the root, the nesting
 * and the order at once. The tests cover the authorised trees by project cloud and by org, child
 * nodes cached on the view, the id filter and the trees built on synced kinds, syncing kinds to
 * the project cloud with their default control settings, and the list filter and F7 narrowing to
 * enabled leaf kinds.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.helper.ProjectKindSeeds.GAS;
import static kd.pmgt.pmbs.business.helper.ProjectKindSeeds.HOUSE;
import static kd.pmgt.pmbs.business.helper.ProjectKindSeeds.ORG_A;
import static kd.pmgt.pmbs.business.helper.ProjectKindSeeds.ORG_B;
import static kd.pmgt.pmbs.business.helper.ProjectKindSeeds.ROAD;
import static kd.pmgt.pmbs.business.helper.ProjectKindSeeds.WATER;
import static kd.pmgt.pmbs.business.helper.ProjectKindSeeds.outline;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test starts from a freshly seeded store with ORG_A as the current org, because seeding
 * resets the ORM and sets that org; teardown undoes both.
 */
class ProjectKindTest {
    /**
     * Form view handed to each helper; cacheChildNodes writes its nodes into this view's page
     * cache, and the cache test reads them back from there.
     */
    private final FormView view = new FormView("pmbs_projectkindtree", null);

    @BeforeEach
    void seed() {
        // Reseeding before every test keeps kinds that one test disables or syncs from reaching
        // the next.
        ProjectKindSeeds.seed();
    }

    @AfterEach
    void clear() {
        ORM.reset();
        // Resets the org id that seeding or a test left on the request context, which lives
        // outside this test instance.
        RequestContext.get().setOrgId(0L);
    }

    /**
     * Wraps the singleton in an ArrayList so callers get a mutable list, unlike the fixed-size one
     * that Collections.singletonList returns.
     */
    private static <T> List<T> list(T item) {
        return new ArrayList<>(Collections.singletonList(item));
    }

    /**
     * Matches no seeded kind, since the seeds number them 01, 0101, 0102, 02, 03 and 04; passing
     * it shows what the helpers return when nothing qualifies.
     */
    private static List<QFilter> noSuchNumber() {
        return list(new QFilter("number", "=", "99"));
    }

    /** Tree JSON from the project cloud's kinds, alone, joined with orgs' kinds, or within one org's. */
    @Test
    void authProjectKindTreesFollowProjectCloudAndOrgStrategy() {
        // project cloud only: disabled Water, unaudited Power and unsynced Gas are left out; sorted by number
        assertEquals("null>001 All{001>1 01 Building{1>2 0101 House,1>3 0102 Road}}",
                outline(AuthProjectKindHelper.buildProjectKindTree(view, "tree", "All", null, true)));
        // with orgs: ORG_B adds its own Gas; a blank org entry is skipped
        List<String> orgs = new ArrayList<>(Arrays.asList("", String.valueOf(ORG_B)));
        // Given orgs, the root takes the id passed in (R) and the nodes show names only; the blank
        // entry adds nothing, and ORG_B brings its own Gas, placed after Building by number.
        assertEquals("null>R All{R>1 Building{1>2 House,1>3 Road},R>6 Gas}",
                outline(AuthProjectKindHelper.buildProjectKindTree(view, "tree", "R", "All", null, false, orgs)));
        // With ORG_A alone, Gas drops out, while Road, made by ORG_B, stays under Building, unlike
        // in the single-org tree below.
        assertEquals("null>001 All{001>1 Building{1>2 House,1>3 Road}}", outline(AuthProjectKindHelper
                .buildProjectKindTree(view, "tree", "All", null, false, list(String.valueOf(ORG_A)))));
        // within one org: ORG_A is refused ORG_B's Road, and the other way round
        assertEquals("null>001 All{001>1 Building{1>2 House}}",
                outline(AuthProjectKindHelper.buildCloudProjectKindTree(view, "tree", "All", null, false, ORG_A)));
        // ORG_B's tree keeps its own Road under the group's Building and drops ORG_A's House.
        assertEquals("null>001 All{001>1 Building{1>3 Road}}",
                outline(AuthProjectKindHelper.buildCloudProjectKindTree(view, "tree", "All", null, false, ORG_B)));
        // no kind qualifies: an empty string
        assertEquals("", AuthProjectKindHelper.buildProjectKindTree(view, "tree", "All", noSuchNumber(), true));
        // The per-org builder likewise answers with an empty string rather than a tree that holds
        // only the root.
        assertEquals("", AuthProjectKindHelper.buildCloudProjectKindTree(view, "tree", "All", noSuchNumber(), true, ORG_A));
    }

    /** Child nodes in the page cache, for the current org when no org is given. */
    @Test
    void cacheChildNodesUsesGivenOrElseCurrentOrg() {
        // Makes ORG_B current so that a null org list can be told apart from the ORG_A that
        // seeding set.
        RequestContext.get().setOrgId(ORG_B);
        // With no org list the current org applies, so ORG_B's Gas appears; the true flag gives
        // "number name" as the text, and the cached nodes carry no root, so top-level nodes have a
        // null parent id.
        AuthProjectKindHelper.cacheChildNodes(view, null, true, null);
        assertEquals("null>1 01 Building{1>2 0101 House,1>3 0102 Road},null>6 04 Gas",
                outline(view.getPageCache().get("PROJECT_KIND_LIST_CACHE_KEY")));
        // An explicit ORG_A list wins over the current ORG_B, which drops Gas, and the false flag
        // leaves names only.
        AuthProjectKindHelper.cacheChildNodes(view, null, false, list(String.valueOf(ORG_A)));
        assertEquals("null>1 Building{1>2 House,1>3 Road}", outline(view.getPageCache().get("PROJECT_KIND_LIST_CACHE_KEY")));
        // nothing qualifies for an org outside the structure: the cache keeps its value
        AuthProjectKindHelper.cacheChildNodes(view, noSuchNumber(), false, list("999"));
        // Same outline as before the call: a run that finds no kind leaves the previous cache
        // value in place rather than clearing it.
        assertEquals("null>1 Building{1>2 House,1>3 Road}", outline(view.getPageCache().get("PROJECT_KIND_LIST_CACHE_KEY")));
    }

    /** Id filter of the synced, enabled kinds, the tree and the nodes without root built on it. */
    @Test
    void projectKindFilterTreeAndNodesKeepSyncedEnabledKinds() {
        // Loads Road's project cloud copy by id, not the base kind.
        DynamicObject road = BusinessDataServiceHelper.loadSingle(ROAD, "pmbs_projectkind");
        road.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{road});
        // The id filter lists the enabled project cloud copies: Water and Power stay even though
        // their base kinds are disabled or unaudited, Road is gone now that its copy is disabled,
        // and Gas was never synced.
        assertEquals(Arrays.asList(1L, 2L, 4L, 5L), ProjectKindHelper.projectKindIdFilter().getValue());
        // On that filter the tree keeps only kinds that are also enabled and audited in the base
        // data, which leaves Building and House; this builder's root id is 0, where the authorised
        // builder uses 001.
        assertEquals("null>0 All{0>1 01 Building{1>2 0101 House}}",
                outline(ProjectKindHelper.buildProjectKindTree(view, "tree", "All", null, true)));
        // a caller's id filter replaces the synced ids; enabled and audited still apply
        assertEquals("null>0 All{0>6 Gas}", outline(ProjectKindHelper.buildProjectKindTree(view, "tree", "All",
                new QFilter("id", "in", Arrays.asList(GAS, WATER)), false)));
        // Nodes built without a root follow the same rules, with names only as text.
        assertEquals("null>1 Building{1>2 House}",
                outline(SerializationUtils.toJsonString(ProjectKindHelper.getProjectKindTreeNodeWithoutRoot(view))));
    }

    /**
     * Project kind ids of all control settings, one entry per setting, so a duplicate setting
     * would show as a repeated id.
     */
    private static List<Object> settingKinds() {
        return ORM.select("pmbs_prokindctrlsetting", null).stream()
                .map(setting -> setting.getDynamicObject("projectkind").getPkValue()).collect(Collectors.toList());
    }

    /** syncToPMGT copies, re-enables and disables kinds and keeps one default setting per synced kind. */
    @Test
    void syncToPMGTCopiesReenablesDisablesAndSetsDefaults() {
        // without the preset stages the kinds sync without settings; an unknown id to disable is skipped
        ProjectKindHelper.syncToPMGT(new HashSet<>(list(GAS)), new HashSet<>(Arrays.asList(ROAD, 99L)));
        // Gas's copy takes its number and name from the base kind and comes out enabled and
        // audited.
        DynamicObject gas = ORM.find("pmbs_projectkind", GAS);
        assertEquals("04 Gas 1 C", gas.getString("number") + " " + gas.getString("name") + " "
                + gas.getString("enable") + " " + gas.getString("status"));
        // Road's copy is disabled; the id 99, which matches no kind, causes no failure.
        assertEquals("0", ORM.find("pmbs_projectkind", ROAD).getString("enable"));
        // No control setting is written while the preset stage and bill type records do not exist.
        assertTrue(settingKinds().isEmpty());

        // Presets that the default settings pick up by these numbers.
        DynamicObject stage = ProjectKindSeeds.save("pmbs_projectstage", 0L, "number", "PROPOSALSTAGE_S");
        DynamicObject budgetStage = ProjectKindSeeds.save("pmbs_budgetstage", 0L, "number", "PREINSTALL_4");
        DynamicObject approval = ProjectKindSeeds.save("bos_billtype", 0L, "number", "pmas_pro_approval_general");
        DynamicObject apply = ProjectKindSeeds.save("bos_billtype", 0L, "number", "pmas_approval_apply_BT_S");
        // The default approval and apply bill types are found by number; no proposal bill type
        // record exists, so that default is null.
        assertEquals(approval.getPkValue(), ProjectKindHelper.getDefProApprovalBillType().getPkValue());
        assertEquals(apply.getPkValue(), ProjectKindHelper.getDefProApplyBillType().getPkValue());
        assertNull(ProjectKindHelper.getDefProjectProposalBillType());

        // Syncing Road again re-enables its disabled copy.
        ProjectKindHelper.syncToPMGT(new HashSet<>(Arrays.asList(GAS, ROAD)), new HashSet<>());
        assertEquals("1", ORM.find("pmbs_projectkind", ROAD).getString("enable"));
        // Each synced kind, Gas and Road, now has one setting.
        assertEquals(new HashSet<>(Arrays.asList(GAS, ROAD)), new HashSet<>(settingKinds()));
        DynamicObject setting = ORM.select("pmbs_prokindctrlsetting", new QFilter[]{new QFilter("projectkind", "=", GAS)}).get(0);
        // The default setting takes the preset project stage and budget stage as its first entry
        // rows and takes both bill types, leaving the proposal type empty.
        assertEquals(stage.getPkValue(), setting.getDynamicObjectCollection("projectstageentry").get(0).get("projectstage"));
        assertEquals(budgetStage.getPkValue(), setting.getDynamicObjectCollection("budgetstageentry").get(0).get("budgetstage"));
        assertEquals(approval.getPkValue(), setting.getDynamicObject("probilltype").getPkValue());
        assertEquals(apply.getPkValue(), setting.getDynamicObject("proapplybilltype").getPkValue());
        assertNull(setting.get("proposalbilltype"));
        // budgetcontrolmode and projectcostcontrol default to 0, and proposalctrlapplyamt defaults
        // to 1.
        assertEquals("0 0 1", setting.getString("budgetcontrolmode") + " " + setting.getString("projectcostcontrol")
                + " " + setting.getString("proposalctrlapplyamt"));
        // Once synced, enabled and audited, Gas shows up in the project kind tree.
        assertTrue(ProjectKindHelper.buildProjectKindTree(view, "tree", "All", null, false).contains("Gas"));

        // syncing Gas again adds no second setting; disabling Road drops its setting
        ProjectKindHelper.syncToPMGT(new HashSet<>(list(GAS)), new HashSet<>(list(ROAD)));
        // A second sync of Gas keeps its single setting, and disabling Road removes Road's
        // setting, which leaves Gas only.
        assertEquals(list(GAS), settingKinds());
        assertEquals("0", ORM.find("pmbs_projectkind", ROAD).getString("enable"));
    }

    /**
     * Combo item ids of a column; the cast holds because every column built here is a
     * CommonFilterColumn.
     */
    private static List<String> itemIds(FilterColumn column) {
        return ((CommonFilterColumn) column).getComboItems().stream().map(ComboItem::getId).collect(Collectors.toList());
    }

    /** Enabled leaf kinds as the kind column's combo items, and the same narrowing on the F7 lookup. */
    @Test
    void listFilterOffersEnabledLeafKinds() {
        // Init args whose common filter columns the helper scans; the org column comes first so
        // the test can show it stays untouched.
        FilterContainerInitArgs args = new FilterContainerInitArgs();
        List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        columns.add(new CommonFilterColumn("org", "bos_org"));
        columns.add(new CommonFilterColumn("projectkind", "bd_projectkind"));
        // a kind field name that no column has changes nothing
        ListFilterHelper.projectKindeFilter(args, "kind");
        // No column is named kind, so the kind column gets no items.
        assertTrue(itemIds(columns.get(1)).isEmpty());
        ListFilterHelper.projectKindeFilter(args, "projectkind");
        assertTrue(itemIds(columns.get(0)).isEmpty());
        // Enabled leaf kinds in saved order: Road, House, Power (unaudited but still offered) and
        // Gas; Building is not a leaf and Water is disabled.
        assertEquals(Arrays.asList("3", "2", "5", "6"), itemIds(columns.get(1)));
        ComboItem road = ((CommonFilterColumn) columns.get(1)).getComboItems().get(0);
        // The item caption is the kind's name, and its value is the id as text.
        assertEquals("Road 3", road.getCaption().getLocaleValue() + " " + road.getValue());

        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent();
        // A filter already on the event has to survive the helper's narrowing; it excludes Gas by
        // number.
        event.getQfilters().add(new QFilter("number", "!=", "04"));
        ListFilterHelper.beforeProjectKindSelect(event);
        assertEquals("bd_projectkind id", event.getRefEntityId() + " " + event.getRefPropKey());
        List<Object> offered = ORM.select(event.getRefEntityId(), event.getQfilters().toArray(new QFilter[0])).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Running the event's filters returns Road, House and Power in saved order: the helper
        // drops the non-leaf Building and the disabled Water, and the caller's filter drops Gas.
        assertEquals(Arrays.asList(ROAD, HOUSE, 5L), offered);
    }
}
