package solver;

import static org.junit.Assert.assertEquals;

import androidx.constraintlayout.solver.ArrayRow;
import androidx.constraintlayout.solver.Cache;
import androidx.constraintlayout.solver.SolverVariable;
import org.junit.Test;

public class ReleaseTrackingSolverTest {

    @Test
    public void goalRowAddsTheErrorWithoutCountingARowUsage() {
        Cache cache = new Cache();
        SolverVariable error = new SolverVariable(SolverVariable.Type.ERROR, "e");
        error.strength = SolverVariable.STRENGTH_MEDIUM;

        ArrayRow goal = new ReleaseTrackingSolver(cache);
        goal.addError(error);
        assertEquals(1000f, goal.variables.get(error), 0f);
        assertEquals(0, error.usageInRowCount);

        new ArrayRow(cache).addError(error);
        assertEquals(1, error.usageInRowCount);
    }
}
