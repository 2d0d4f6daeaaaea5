/*
 * Builds a parent project P and a child project C, gives each a budget tree, and saves OUT and IN
 * control details linking projects to budgets. It then checks two things: that TreeBuilder nests
 * the projects and gives each one the budget roots its OUT details name, and that
 * BudgetTreeBuilder flattens that tree into items named "project-budget" with links to their
 * parents. Each test starts from a store that seed() has cleared and refilled, so a record added
 * inside one test is gone by the next. The render and items helpers turn the results into sorted
 * strings and maps that are compared with fixed expected values.
 */
package kd.pmgt.pmbs.business.report;

import static kd.pmgt.pmbs.business.helper.BudgetPerformViewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Project and budget trees (TreeBuilder, BudgetTreeBuilder) over OUT budget control details. */
class ReportTreeTest {
    /**
     * Shared with the tests, which pass these records to TreeBuilder.buildProjectTree and hang
     * further projects under parentPro.
     */
    private DynamicObject parentPro;
    private DynamicObject childPro;

    @BeforeEach
    void seed() {
        // Clearing the store first lets every test see exactly the records saved below, with
        // nothing left over from an earlier test.
        ORM.reset();
        parentPro = save("bd_project", "name", "P", "level", 1);
        childPro = save("bd_project", "name", "C", "level", 2, "parent", parentPro);
        DynamicObject b1 = save("pmas_projectbudget", "name", "B1", "project", parentPro);
        DynamicObject b11 = save("pmas_projectbudget", "name", "B11", "project", parentPro, "parent", b1);
        DynamicObject b12 = save("pmas_projectbudget", "name", "B12", "project", parentPro, "parent", b1);
        DynamicObject b2 = save("pmas_projectbudget", "name", "B2", "project", childPro);
        DynamicObject b21 = save("pmas_projectbudget", "name", "B21", "project", childPro, "parent", b2);
        DynamicObject income = save("pmas_projectbudget", "name", "IN1", "project", childPro);
        // P's details name B1 and both of its leaves, so P's whole budget tree is expected back as
        // one root.
        detail(parentPro, "OUT", b1, b11, b12);
        // the child project also controls its parent's budgets: only the parent's leaves are kept
        detail(childPro, "OUT", b2, b21, b11, b1, b12);
        // No expected rendering or item below contains IN1, so this IN detail must not reach
        // either tree.
        detail(childPro, "IN", income);
    }

    /**
     * Saves one control detail per budget, in the order the budgets are given, all with the same
     * project and budget type.
     */
    private static void detail(DynamicObject pro, String type, DynamicObject... budgets) {
        for (DynamicObject budget : budgets) {
            save("pmas_tbudgetctrldetail", "budgettype", type, "project", pro, "budget", budget);
        }
    }

    /** Each budget as "name<parent name", siblings sorted. */
    private static String render(List<Budget> budgets, String parent) {
        // Recurses into children, so each line carries its own subtree after it; the TreeSet sorts
        // siblings by that whole string and drops exact repeats. For example, B1 under "-" with
        // leaves B11 and B12 gives " B1<- B11<B1 B12<B1".
        return budgets.stream().map(b -> b.getName() + "<" + parent + render(b.getChildren(), b.getName()))
                .collect(Collectors.toCollection(TreeSet::new)).stream().map(s -> " " + s).collect(Collectors.joining());
    }

    private static Map<String, String> items(List<BudgetItem> items) {
        // Collectors.toMap throws on a repeated key, so this map and the one below also make the
        // test fail if two items share an id or a combined name.
        Map<Long, String> names = items.stream().collect(Collectors.toMap(BudgetItem::getId, BudgetItem::getCombinedName));
        // Each combined name maps to its parent's combined name, or to the raw parent id when no
        // item has that id; root items therefore show "0" in the expected maps.
        return items.stream().collect(Collectors.toMap(BudgetItem::getCombinedName,
                i -> names.getOrDefault(i.getParentId(), String.valueOf(i.getParentId()))));
    }

    @Test
    void projectTreeCarriesItsOutBudgetsAndFlattensToItems() {
        // The child is listed before the parent, yet one root is expected, so the nesting must not
        // depend on the order of the list.
        List<Project> roots = TreeBuilder.buildProjectTree(Arrays.asList(childPro, parentPro));
        assertEquals(1, roots.size());
        Project root = roots.get(0);
        assertEquals(" B1<- B11<B1 B12<B1", render(root.getBudgetRoots(), "-"));
        Project child = root.getChildren().get(0);
        assertEquals("C", child.getName());
        // C also named B1, but only P's leaves B11 and B12 are expected, each as a root of C
        // beside C's own B2 tree.
        assertEquals(" B11<- B12<- B2<- B21<B2", render(child.getBudgetRoots(), "-"));

        List<BudgetItem> items = new BudgetTreeBuilder().build(roots);
        Map<String, String> expected = new HashMap<>();
        expected.put("P-B1", "0");
        expected.put("P-B11", "P-B1");
        expected.put("P-B12", "P-B1");
        expected.put("C-B2", "0");
        expected.put("C-B21", "C-B2");
        // the child's use of each parent leaf hangs under that leaf with an id of its own
        expected.put("C-B11", "P-B11");
        expected.put("C-B12", "P-B12");
        assertEquals(expected, items(items));
        // The get() throws if no item has the name, which fails the test instead of comparing
        // nulls.
        Function<String, Long> idOf = name -> items.stream().filter(i -> i.getCombinedName().equals(name)).findFirst().get().getId();
        // The same budget record B11 appears under P and under C and must give two different item
        // ids.
        assertNotEquals(idOf.apply("P-B11"), idOf.apply("C-B11"));
    }

    @Test
    void projectWithoutItsParentInTheListIsARootAndParentLeafBecomesARootItem() {
        // With P left out of the list, C is expected to become a root project.
        List<Project> roots = TreeBuilder.buildProjectTree(Collections.singletonList(childPro));
        assertEquals(Arrays.asList("C"), roots.stream().map(Project::getName).collect(Collectors.toList()));
        Map<String, String> items = items(new BudgetTreeBuilder().build(roots));
        // P-B11 is not in the result, so C's use of the leaf has no item to hang under and is
        // expected to be a root item.
        assertEquals("0", items.get("C-B11"));
        assertEquals("0", items.get("C-B12"));
        assertEquals("C-B2", items.get("C-B21"));

        // a project whose only budget is its parent's leaf: that leaf alone becomes a root item
        DynamicObject other = save("bd_project", "name", "D", "level", 2, "parent", parentPro);
        DynamicObject leaf = ORM.select("pmas_projectbudget", null).stream()
                .filter(b -> "B11".equals(b.getString("name"))).findFirst().get();
        detail(other, "OUT", leaf);
        // The singleton map requires D's tree to hold exactly this one root item and nothing else.
        assertEquals(Collections.singletonMap("D-B11", "0"),
                items(new BudgetTreeBuilder().build(TreeBuilder.buildProjectTree(Collections.singletonList(other)))));
    }
}
