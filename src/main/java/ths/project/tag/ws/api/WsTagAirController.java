/*
 * Reserves the /api/ws-tag-air path for a controller with no handlers.
 */
package ths.project.tag.ws.api;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(path = "/api/ws-tag-air")
public class WsTagAirController {

}
