package solver;

import androidx.constraintlayout.solver.SolverVariable;
import androidx.constraintlayout.solver.b_2;
import androidx.constraintlayout.solver.c_2;

/**
 * Solver that lowers the variable's counter j by one after each release by the base class.
 */
public class ReleaseTrackingSolver extends b_2 {

    public ReleaseTrackingSolver(c_2 cache) {
        super(cache);
    }

    @Override
    public void b(SolverVariable variable) {
        super.b(variable);
        variable.j = variable.j - 1;
    }
}
