package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Ticket type code, as the API server sends it in ticketType, to the name shown on the ticket.
 */
public class TicketTypes {
    public static final Map<String, String> ticketTypeNames = new HashMap<>();

    static {
        ticketTypeNames.put("1", "普通票");
        ticketTypeNames.put("2", "VIP票");
        ticketTypeNames.put("3", "学生票");
        ticketTypeNames.put("4", "嘉宾票");
    }
}
