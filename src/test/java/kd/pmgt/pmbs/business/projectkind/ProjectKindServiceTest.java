/*
 * Seeds project kinds and the control-strategy parameter through ProjectKindSeeds before each
 * test, and resets the ORM and the request's org after. Kind trees are compared as text, made by
 * serialising the tree nodes to JSON and passing the result to outline. In that text each node
 * reads as parent>id name, with its children in braces.
 */
package kd.pmgt.pmbs.business.projectkind;

import static kd.pmgt.pmbs.business.helper.ProjectKindSeeds.ORG_A;
import static kd.pmgt.pmbs.business.helper.ProjectKindSeeds.ORG_B;
import static kd.pmgt.pmbs.business.helper.ProjectKindSeeds.outline;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.pmgt.pmbs.business.helper.ProjectKindSeeds;

class ProjectKindServiceTest {
    private final ProjectKindService service = new ProjectKindService();

    @BeforeEach
    void seed() {
        ProjectKindSeeds.seed();
    }

    @AfterEach
    void clear() {
        ORM.reset();
        // Sets the request context's org back to 0, so the next test does not start with this
        // one's org.
        RequestContext.get().setOrgId(0L);
    }

    private static String nodes(Object treeNodes) {
        return outline(SerializationUtils.toJsonString(treeNodes));
    }

    /** An org's kinds under the control strategy, unless the parameter turns the strategy off. */
    @Test
    void authorizedKindTreesFollowOrgStrategyUnlessTurnedOff() {
        assertTrue(service.needCtrlStrategyTree());
        // Under the strategy, ORG_A sees kind 2 and ORG_B sees kind 3, each under their common
        // parent 1.
        assertEquals("null>1 Building{1>2 House}", nodes(service.getAuthorizedProjectKindNodeList(ORG_A)));
        assertEquals("null>1 Building{1>3 Road}", nodes(service.getAuthorizedProjectKindNodeList(ORG_B)));
        // The kinds of both orgs come back ordered 1, 2, 3 even though ORG_B is passed first.
        List<Object> both = Arrays.stream(service.getAuthorizedProjectKindList(null, Arrays.asList(ORG_B, ORG_A)))
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Arrays.asList(1L, 2L, 3L), both);
        // a kind whose parent is not among the kinds becomes a root
        DynamicObject[] leaves = Arrays.copyOfRange(service.getAuthorizedProjectKindList(null, Arrays.asList(ORG_A, ORG_B)), 1, 3);
        assertEquals("null>2 House,null>3 Road", nodes(service.getNodes(leaves)));

        // a value other than true or false keeps the strategy on; the last valid row wins
        ProjectKindSeeds.ctrlStrategyParam("yes");
        assertTrue(service.needCtrlStrategyTree());
        ProjectKindSeeds.ctrlStrategyParam("False");
        // The value is read without regard to case: "False" turns the strategy off, after which
        // ORG_A sees both children of kind 1.
        assertFalse(service.needCtrlStrategyTree());
        assertEquals("null>1 Building{1>2 House,1>3 Road}", nodes(service.getAuthorizedProjectKindNodeList(ORG_A)));
    }
}
