/*
 * Stand-in for su.j2e.rvjoiner.RvJoiner, written for this project's build. The app never joins
 * adapters: it only makes RealPositionProvider with no joiner (null), for which an adapter
 * position already is the real position. So no RvJoiner is ever made here.
 */
package su.j2e.rvjoiner;

public final class RvJoiner {

    private RvJoiner() {
    }

    public static class RealPositionProvider {

        public RealPositionProvider(RvJoiner joiner) {
        }

        /**
         * The joiner is ignored and the position comes back unchanged.
         */
        public int getRealPosition(int position) {
            return position;
        }
    }
}
