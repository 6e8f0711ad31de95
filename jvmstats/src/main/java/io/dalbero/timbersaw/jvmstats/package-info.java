@ParametersAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
package io.dalbero.timbersaw.jvmstats;

import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
