package solver;

import androidx.constraintlayout.solver.ArrayRow;
import androidx.constraintlayout.solver.Cache;
import androidx.constraintlayout.solver.SolverVariable;

/**
 * Goal row: after the base class adds an error variable, its row-usage count is lowered by one again.
 */
public class ReleaseTrackingSolver extends ArrayRow {

    public ReleaseTrackingSolver(Cache cache) {
        super(cache);
    }

    @Override
    public void addError(SolverVariable variable) {
        super.addError(variable);
        variable.usageInRowCount = variable.usageInRowCount - 1;
    }
}
