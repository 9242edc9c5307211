package orders;

public class FlexComplianceManager {
}
