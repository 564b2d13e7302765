/*
 * Job bean whose run method calls evaluateService.esTagLogToDatabase and then
 * logService.delHistoryLog, in that order, so the deletion starts only after the collection call
 * returns.
 */
package ths.project.tag.job.quartz;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ths.project.tag.evaluate.service.EvaluateService;
import ths.project.tag.log.service.LogService;

@Component("tagLogCollectJob")
public class TagLogCollectJob{
	@Autowired
	EvaluateService evaluateService;
	@Autowired
	LogService logService;
    
	public void run(){
		evaluateService.esTagLogToDatabase();
		logService.delHistoryLog();
	}
}
