package app.table;

/*
 * Each provider takes its row list from a factory that is shared by all providers.
 */
public class PooledRowProvider extends RowProvider {

   public interface RowFactory {
      RowList create();
   }

   private static final RowFactory DEFAULT_FACTORY = new RowFactory() {
      @Override public RowList create() { return new RowList(); }
   };

   private static RowFactory factory = DEFAULT_FACTORY;

   // null restores the default factory
   public static void setFactory(RowFactory f) {
      factory = f != null ? f : DEFAULT_FACTORY;
   }

   private final RowList rows;

   public PooledRowProvider() {
      rows = factory.create();
   }

   @Override
   public RowList getRows() {
      return rows;
   }
}
