/*
 * Holds a Random and three StrategyTriple instances, each ordering the First, Second and Third
 * strategies differently; Strategy and its classes declare no methods, and only StrategyTriple
 * holds state.
 */
package com.evsanix.android.memory.meister.images;

import java.util.Random;

public class ShuffleStrategies {

    /**
     * The orders are first-third-second, second-first-third and third-second-first.
     */
    Strategy first = new StrategyTriple(new FirstStrategy(), new ThirdStrategy(), new SecondStrategy());
    Strategy second = new StrategyTriple(new SecondStrategy(), new FirstStrategy(), new ThirdStrategy());
    Strategy third = new StrategyTriple(new ThirdStrategy(), new SecondStrategy(), new FirstStrategy());
    Random random = new Random();

    interface Strategy {

    }

    class StrategyTriple implements Strategy {

        Strategy first, second, third;

        StrategyTriple(Strategy first, Strategy second, Strategy third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    class FirstStrategy implements Strategy {

    }

    class SecondStrategy implements Strategy {

    }

    class ThirdStrategy implements Strategy {

    }
}
